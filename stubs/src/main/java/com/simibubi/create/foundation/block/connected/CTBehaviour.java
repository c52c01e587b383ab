// Stand-in for Create's ConnectedTextureBehaviour: which connected-texture shift a face uses.
package com.simibubi.create.foundation.block.connected;

public abstract class CTBehaviour {
}
