// Stands in for the Nutanix v3 REST client's authentication scheme interface.
package nutanix.v3.auth;

public interface Authentication {
}
