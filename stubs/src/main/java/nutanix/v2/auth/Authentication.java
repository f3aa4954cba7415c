// Stands in for the Nutanix v2 REST client's authentication scheme interface.
package nutanix.v2.auth;

public interface Authentication {
}
