// Stand-in for Create's ValueBoxTransform: where a value box sits on a block (drawing not rebuilt).
package com.simibubi.create.foundation.blockEntity.behaviour;

public abstract class ValueBoxTransform {
}
