// Stand-in for Create's BehaviourType: identifies a kind of behaviour.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) {
        this.name = name;
    }
}
