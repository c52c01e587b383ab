// Stand-in for Create's IWrenchable: only what the mod calls.
package com.simibubi.create.content.equipment.wrench;

// Marks a block the wrench can act on (wrench use is not rebuilt).
public interface IWrenchable {
}
