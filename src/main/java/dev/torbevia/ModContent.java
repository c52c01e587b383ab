/*
 * Declares every block, item, block entity type, creative tab, menu type and sound event of the
 * mod as deferred registrations held in static fields, which fill their registers when the class
 * loads. The supplier lambdas run only when the matching registry event fires, so lookups such as
 * WALKER_CORE.get() inside block-entity, item and tab suppliers resolve to the registered objects.
 * register() must be called with the mod event bus so the six registers actually feed the game
 * registries. It also hooks aliasOldIds, which maps each entry's id under the former namespace
 * onto its current id so older saves keep resolving.
 */
package dev.torbevia;

import com.simibubi.create.content.decoration.encasing.CasingBlock;

import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Static holder with a private constructor; a field passed by value to another initializer, such
 * as WALKER_CORE to registerSimpleBlockItem, must be declared above its user or the class will not
 * compile.
 */
public final class ModContent {
    /**
     * Block register for the mod namespace; entries added below stay unregistered until register()
     * attaches it to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks(TorbeVia.MODID);
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems(TorbeVia.MODID);
    /**
     * Generic register keyed by the block-entity-type registry, since there is no specialised
     * helper like Blocks or Items for it.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, TorbeVia.MODID);
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, TorbeVia.MODID);

    // Container menus.
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
        DeferredRegister.create(net.minecraft.core.registries.Registries.MENU, TorbeVia.MODID);

    // Sound events.
    public static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
        DeferredRegister.create(net.minecraft.core.registries.Registries.SOUND_EVENT, TorbeVia.MODID);
    // Walker footstep.
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> FOOTSTEP =
        SOUNDS.register("walker.footstep", () -> net.minecraft.sounds.SoundEvent
            .createVariableRangeEvent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(TorbeVia.MODID, "walker.footstep")));
    // Jet thruster, with a separate close-range layer.
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> JET_THRUSTER =
        SOUNDS.register("jet.thruster", () -> net.minecraft.sounds.SoundEvent
            .createVariableRangeEvent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(TorbeVia.MODID, "jet.thruster")));
    /**
     * Each sound uses the same string for its registry path and its event location; variable-range
     * events scale their hearing distance with playback volume.
     */
    public static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent> JET_THRUSTER_CLOSE =
        SOUNDS.register("jet.thruster_close", () -> net.minecraft.sounds.SoundEvent
            .createVariableRangeEvent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(TorbeVia.MODID, "jet.thruster_close")));

    /**
     * Returns a fresh Properties each call, so every block gets its own instance; hardness 2.5 and
     * blast resistance 6.0, and noOcclusion stops neighbours' faces from being culled behind these
     * blocks.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .strength(2.5f, 6.0f)
            .sound(SoundType.NETHERITE_BLOCK)
            .noOcclusion();
    }

    public static final DeferredBlock<WalkerCoreBlock> WALKER_CORE =
        BLOCKS.register("walker_core", () -> new WalkerCoreBlock(metal()));

    /**
     * Unlike metal(), the casing keeps occlusion, uses a gray map colour and drops only when mined
     * with the correct tool.
     */
    public static final DeferredBlock<CasingBlock> KLAXIUM_CASING =
        BLOCKS.register("klaxium_casing", () -> new CasingBlock(
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(2.5f, 6.0f)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops()
        ));

    // Pilot controls block; its item is a PilotControlsItem.
    public static final DeferredBlock<dev.torbevia.content.PilotControlsBlock> PILOT_CONTROLS =
        BLOCKS.register("pilot_controls", () -> new dev.torbevia.content.PilotControlsBlock(metal()));

    /**
     * Hinge and swivel are the same class told apart by this flag (false here, true for the
     * swivel) and share LEG_JOINT_BE.
     */
    public static final DeferredBlock<LegJointBlock> LEG_HINGE =
        BLOCKS.register("leg_hinge", () -> new LegJointBlock(false, metal()));

    public static final DeferredBlock<LegJointBlock> LEG_SWIVEL =
        BLOCKS.register("leg_swivel", () -> new LegJointBlock(true, metal()));

    // The leg terminus.
    public static final DeferredBlock<LegFootBlock> LEG_FOOT =
        BLOCKS.register("leg_foot", () -> new LegFootBlock(metal()));

    // Jet foot.
    public static final DeferredBlock<JetFootBlock> JET_FOOT =
        BLOCKS.register("jet_foot", () -> new JetFootBlock(metal()));

    // Jet mount.
    public static final DeferredBlock<dev.torbevia.content.JetMountBlock> JET_MOUNT =
        BLOCKS.register("jet_mount", () -> new dev.torbevia.content.JetMountBlock(metal().noOcclusion()));

    // Climbing foot, backed by the spiked foot block.
    public static final DeferredBlock<LegFootBlock> CLIMBING_FOOT =
        BLOCKS.register("climbing_foot", () -> new dev.torbevia.content.SpikedFootBlock(metal()));

    /**
     * registerSimpleBlockItem takes its id from the block holder, so this item is also
     * "walker_core".
     */
    public static final DeferredItem<BlockItem> WALKER_CORE_ITEM =
        ITEMS.registerSimpleBlockItem(WALKER_CORE);

    // Pilot controls item.
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.BlockItem> PILOT_CONTROLS_ITEM =
        ITEMS.register("pilot_controls", () -> new dev.torbevia.content.PilotControlsItem(PILOT_CONTROLS.get(), new net.minecraft.world.item.Item.Properties()));

    // Remote Pilot Controller.
    public static final DeferredItem<dev.torbevia.content.RemoteControllerItem> REMOTE_CONTROLLER =
        ITEMS.register("remote_pilot_controller", () -> new dev.torbevia.content.RemoteControllerItem(new Item.Properties().stacksTo(1)));

    // Leg Positioner tool.
    public static final DeferredItem<Item> LEG_POSITIONER =
        ITEMS.register("leg_positioner",
            () -> new Item(new Item.Properties().stacksTo(1)));

    // Klaxium materials.
    public static final DeferredItem<Item> KLAXIUM_INGOT =
        ITEMS.registerSimpleItem("klaxium_ingot");
    /**
     * Plain items with default properties; each registry id is the string given.
     */
    public static final DeferredItem<Item> KLAXIUM_SHEET =
        ITEMS.registerSimpleItem("klaxium_sheet");
    public static final DeferredItem<Item> KLAXIUM_NUGGET =
        ITEMS.registerSimpleItem("klaxium_nugget");
    /**
     * Block item for the casing, id "klaxium_casing".
     */
    public static final DeferredItem<BlockItem> KLAXIUM_CASING_ITEM =
        ITEMS.registerSimpleBlockItem(KLAXIUM_CASING);

    // Crafting components.
    public static final DeferredItem<Item> ARTICULATION_UNIT =
        ITEMS.registerSimpleItem("articulation_unit");
    public static final DeferredItem<Item> STABILIZATION_MODULE =
        ITEMS.registerSimpleItem("stabilization_module");
    public static final DeferredItem<Item> JET_NOZZLE =
        ITEMS.registerSimpleItem("jet_nozzle");
    public static final DeferredItem<Item> KLAXIUM_SPIKE =
        ITEMS.registerSimpleItem("klaxium_spike");

    // Incomplete forms used by Create's sequenced assembly.
    public static final DeferredItem<com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem>
        INCOMPLETE_ARTICULATION_UNIT = ITEMS.register("incomplete_articulation_unit",
            () -> new com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem(new Item.Properties()));
    /**
     * The three incomplete assembly items are never passed to the tab's displayItems, so they do
     * not appear there.
     */
    public static final DeferredItem<com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem>
        INCOMPLETE_STABILIZATION_MODULE = ITEMS.register("incomplete_stabilization_module",
            () -> new com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem(new Item.Properties()));
    public static final DeferredItem<com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem>
        INCOMPLETE_JET_NOZZLE = ITEMS.register("incomplete_jet_nozzle",
            () -> new com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem(new Item.Properties()));

    // Block items for the leg parts and the jet mount.
    public static final DeferredItem<BlockItem> LEG_HINGE_ITEM = ITEMS.registerSimpleBlockItem(LEG_HINGE);
    /**
     * Each block item reuses its block's id, e.g. LEG_SWIVEL_ITEM becomes "leg_swivel".
     */
    public static final DeferredItem<BlockItem> LEG_SWIVEL_ITEM = ITEMS.registerSimpleBlockItem(LEG_SWIVEL);
    public static final DeferredItem<BlockItem> LEG_FOOT_ITEM = ITEMS.registerSimpleBlockItem(LEG_FOOT);
    public static final DeferredItem<BlockItem> JET_FOOT_ITEM = ITEMS.registerSimpleBlockItem(JET_FOOT);
    public static final DeferredItem<BlockItem> JET_MOUNT_ITEM = ITEMS.registerSimpleBlockItem(JET_MOUNT);
    public static final DeferredItem<BlockItem> CLIMBING_FOOT_ITEM = ITEMS.registerSimpleBlockItem(CLIMBING_FOOT);

    /**
     * WALKER_CORE.get() is called inside the supplier, when block entity types are registered
     * after blocks; build(null) registers the type with no data-fixer type.
     */
    public static final Supplier<BlockEntityType<WalkerCoreBlockEntity>> WALKER_CORE_BE =
        BLOCK_ENTITIES.register("walker_core", () -> BlockEntityType.Builder
            .of(WalkerCoreBlockEntity::new, WALKER_CORE.get())
            .build(null));

    /**
     * A block entity of this type is valid only on the blocks listed, here both joint variants.
     */
    public static final Supplier<BlockEntityType<LegJointBlockEntity>> LEG_JOINT_BE =
        BLOCK_ENTITIES.register("leg_joint", () -> BlockEntityType.Builder
            .of(LegJointBlockEntity::new, LEG_HINGE.get(), LEG_SWIVEL.get())
            .build(null));

    // One block entity type shared by the plain, jet and climbing feet.
    public static final Supplier<BlockEntityType<LegFootBlock.LegFootBlockEntity>> LEG_FOOT_BE =
        BLOCK_ENTITIES.register("leg_foot", () -> BlockEntityType.Builder
            .of(LegFootBlock.LegFootBlockEntity::new, LEG_FOOT.get(), JET_FOOT.get(), CLIMBING_FOOT.get())
            .build(null));

    /**
     * Jet mount block entity, valid only on JET_MOUNT.
     */
    public static final Supplier<BlockEntityType<dev.torbevia.content.JetMountBlockEntity>> JET_MOUNT_BE =
        BLOCK_ENTITIES.register("jet_mount", () -> BlockEntityType.Builder
            .of(dev.torbevia.content.JetMountBlockEntity::new, JET_MOUNT.get())
            .build(null));

    /**
     * Pilot controls block entity, valid only on PILOT_CONTROLS.
     */
    public static final Supplier<BlockEntityType<dev.torbevia.content.PilotControlsBlockEntity>> PILOT_CONTROLS_BE =
        BLOCK_ENTITIES.register("pilot_controls", () -> BlockEntityType.Builder
            .of(dev.torbevia.content.PilotControlsBlockEntity::new, PILOT_CONTROLS.get())
            .build(null));

    // Pilot-controls menu.
    public static final Supplier<net.minecraft.world.inventory.MenuType<dev.torbevia.content.PilotControlsMenu>> PILOT_CONTROLS_MENU =
        MENUS.register("pilot_controls", () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(
            (id, inv, buf) -> new dev.torbevia.content.PilotControlsMenu(ModContent.PILOT_CONTROLS_MENU.get(), id, inv, buf)));

    // Station menu of the remote controller.
    public static final Supplier<net.minecraft.world.inventory.MenuType<dev.torbevia.content.StationMenu>> STATION_MENU =
        MENUS.register("remote_pilot_controller_station", () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(
            (id, inv, buf) -> new dev.torbevia.content.StationMenu(ModContent.STATION_MENU.get(), id, inv, buf)));

    // Remote-controller item menu.
    public static final Supplier<net.minecraft.world.inventory.MenuType<dev.torbevia.content.RemoteControllerMenu>> REMOTE_CONTROLLER_MENU =
        MENUS.register("remote_pilot_controller", () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(
            (id, inv, buf) -> new dev.torbevia.content.RemoteControllerMenu(ModContent.REMOTE_CONTROLLER_MENU.get(), id, inv, buf)));

    /**
     * The title key is built from the literal mod id, and the icon is supplied lazily so the item
     * is looked up only after registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main",
        () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.let_it_walk"))
            .icon(() -> WALKER_CORE_ITEM.get().getDefaultInstance())
            .displayItems((params, out) -> {
                // The accept order is the order shown in the tab; items not accepted here are not
                // listed.
                out.accept(WALKER_CORE_ITEM.get());
                out.accept(LEG_HINGE_ITEM.get());
                out.accept(LEG_SWIVEL_ITEM.get());
                out.accept(LEG_FOOT_ITEM.get());
                out.accept(JET_FOOT_ITEM.get());
                out.accept(JET_MOUNT_ITEM.get());
                out.accept(CLIMBING_FOOT_ITEM.get());
                out.accept(PILOT_CONTROLS_ITEM.get());
                out.accept(REMOTE_CONTROLLER.get());
                out.accept(LEG_POSITIONER.get());
                out.accept(KLAXIUM_INGOT.get());
                out.accept(KLAXIUM_SHEET.get());
                out.accept(KLAXIUM_NUGGET.get());
                out.accept(KLAXIUM_CASING_ITEM.get());
                out.accept(ARTICULATION_UNIT.get());
                out.accept(STABILIZATION_MODULE.get());
                out.accept(JET_NOZZLE.get());
                out.accept(KLAXIUM_SPIKE.get());
            })
            .build());

    // Former mod id: every entry is aliased from its id under this namespace
    // so content saved under the old namespace maps onto the new registrations.
    public static final String OLD_MODID = "create_walkers";

    /**
     * Not instantiable; all members are static.
     */
    private ModContent() {
    }

    /**
     * Call once from the mod constructor, before registry events fire; a register not attached to
     * the bus never registers its entries.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        TABS.register(modEventBus);
        MENUS.register(modEventBus);
        SOUNDS.register(modEventBus);
        // RegisterEvent fires once per registry, so the listener runs for every registry and
        // filters inside.
        modEventBus.addListener(ModContent::aliasOldIds);
    }

    /**
     * For the registry being filled, adds one alias per entry from the old namespace to the new
     * one, e.g. create_walkers:walker_core to let_it_walk:walker_core. The same path in blocks,
     * items and block entities causes no clash because each alias lives in its own registry.
     */
    private static void aliasOldIds(RegisterEvent event) {
        for (var reg : List.of(BLOCKS, ITEMS, BLOCK_ENTITIES, TABS, MENUS, SOUNDS)) {
            // Skips registers that do not belong to the registry this event is for.
            if (!event.getRegistryKey().equals(reg.getRegistryKey())) continue;
            // Aliases reuse only the path of each id; the namespace is swapped for OLD_MODID.
            for (DeferredHolder<?, ? extends Object> entry : reg.getEntries()) {
                event.getRegistry().addAlias(
                    ResourceLocation.fromNamespaceAndPath(OLD_MODID, entry.getId().getPath()),
                    entry.getId());
            }
        }
    }
}
