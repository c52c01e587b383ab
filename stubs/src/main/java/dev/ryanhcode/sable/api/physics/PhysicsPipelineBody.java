// Stand-in for Sable's PhysicsPipelineBody: only what the mod calls.
package dev.ryanhcode.sable.api.physics;

/** Something the physics pipeline holds as a body (a server sub-level). */
public interface PhysicsPipelineBody {
}
