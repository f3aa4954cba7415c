// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

public class ContactExtendedInfo extends ApplicationItemExtendedInfo {
    private String position;
    private String company;
    private String website;
    private String im;
    private String homePhone;
    private String businessAddress;
    private String notes;
    private String photo;
    private List<RecipientInfo> recipients;
    private String name;
    private List<ContactProperty> addresses;
    private List<ContactProperty> webSites;
    private List<ContactProperty> phones;
    private String other;
    private String nickname;
    private String yomiCompany;
    private String yomiName;
    private String significantOther;
    private String birthday;
    private String anniversary;
    private String firstName;
    private String lastName;
    private String middleName;
    private String suffix;
    private String title;
    private String manager;
    private String assistant;
    private String description;

    public ContactExtendedInfo(String position, String company, String website, String im, String homePhone, String businessAddress, String notes, String photo, List<RecipientInfo> recipients) {
        this.position = position;
        this.company = company;
        this.website = website;
        this.im = im;
        this.homePhone = homePhone;
        this.businessAddress = businessAddress;
        this.notes = notes;
        this.photo = photo;
        this.recipients = recipients;
    }

    public String getPosition() {
        return position;
    }

    public String getCompany() {
        return company;
    }

    public String getWebsite() {
        return website;
    }

    public String getIm() {
        return im;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public String getNotes() {
        return notes;
    }

    public String getPhoto() {
        return photo;
    }

    public List<RecipientInfo> getRecipients() {
        return recipients;
    }

    public String getName() {
        return name;
    }

    public ContactExtendedInfo setName(String name) {
        this.name = name;
        return this;
    }

    public List<ContactProperty> getAddresses() {
        return addresses;
    }

    public ContactExtendedInfo setAddresses(List<ContactProperty> addresses) {
        this.addresses = addresses;
        return this;
    }

    public List<ContactProperty> getWebSites() {
        return webSites;
    }

    public ContactExtendedInfo setWebSites(List<ContactProperty> webSites) {
        this.webSites = webSites;
        return this;
    }

    public List<ContactProperty> getPhones() {
        return phones;
    }

    public ContactExtendedInfo setPhones(List<ContactProperty> phones) {
        this.phones = phones;
        return this;
    }

    public String getOther() {
        return other;
    }

    public ContactExtendedInfo setOther(String other) {
        this.other = other;
        return this;
    }

    public String getNickname() {
        return nickname;
    }

    public ContactExtendedInfo setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getYomiCompany() {
        return yomiCompany;
    }

    public ContactExtendedInfo setYomiCompany(String yomiCompany) {
        this.yomiCompany = yomiCompany;
        return this;
    }

    public String getYomiName() {
        return yomiName;
    }

    public ContactExtendedInfo setYomiName(String yomiName) {
        this.yomiName = yomiName;
        return this;
    }

    public String getSignificantOther() {
        return significantOther;
    }

    public ContactExtendedInfo setSignificantOther(String significantOther) {
        this.significantOther = significantOther;
        return this;
    }

    public String getBirthday() {
        return birthday;
    }

    public ContactExtendedInfo setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    public String getAnniversary() {
        return anniversary;
    }

    public ContactExtendedInfo setAnniversary(String anniversary) {
        this.anniversary = anniversary;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public ContactExtendedInfo setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public ContactExtendedInfo setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getMiddleName() {
        return middleName;
    }

    public ContactExtendedInfo setMiddleName(String middleName) {
        this.middleName = middleName;
        return this;
    }

    public String getSuffix() {
        return suffix;
    }

    public ContactExtendedInfo setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ContactExtendedInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getManager() {
        return manager;
    }

    public ContactExtendedInfo setManager(String manager) {
        this.manager = manager;
        return this;
    }

    public String getAssistant() {
        return assistant;
    }

    public ContactExtendedInfo setAssistant(String assistant) {
        this.assistant = assistant;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ContactExtendedInfo setDescription(String description) {
        this.description = description;
        return this;
    }
}
