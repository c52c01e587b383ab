// Stand-in for Minecraft's Player: only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: a profile (name and UUID), an inventory whose selected slot and off-hand slot are the hands,
 * abilities, a permission level, and the chat/action-bar messages it was sent (kept in {@link #messages}).
 */
public class Player extends LivingEntity {
    /** Everything sent to this player by sendSystemMessage or displayClientMessage, in order. */
    public final List<Component> messages = new ArrayList<>();
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** Op level (0 = none, 2 = commands, 4 = owner). */
    public int permissionLevel;
    /** The menu open now, or null. */
    public AbstractContainerMenu containerMenu;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    /** The arm the main hand is on (a player setting; right unless set). */
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        // Read from abilities.instabuild here; in Minecraft the player's game mode decides.
        return abilities.instabuild;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** overlay: shown on the action bar rather than in chat; both are kept in messages. */
    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(message);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Null here; Minecraft falls back to the player's inventory menu instead.
        containerMenu = null;
    }
}
