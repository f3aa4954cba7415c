// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class CreateDtoUhuraVMPowerStateDTO {

    public enum TransitionEnum { ON, OFF }

    private TransitionEnum transition;

    public TransitionEnum getTransition() {
        return transition;
    }

    public CreateDtoUhuraVMPowerStateDTO transition(TransitionEnum transition) {
        this.transition = transition;
        return this;
    }
}
