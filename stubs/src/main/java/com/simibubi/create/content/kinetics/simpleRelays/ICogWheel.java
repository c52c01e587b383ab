// Stand-in for Create's ICogWheel: a block with a cog that meshes with cogs beside it.
package com.simibubi.create.content.kinetics.simpleRelays;

public interface ICogWheel {
}
