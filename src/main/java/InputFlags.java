/**
 * Holds one boolean per logical input. Instances serve as the current state, the previous frame's
 * state, or the edges between them.
 */
public final class InputFlags {

    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean fire;
    public boolean jump;
    public boolean pause;
    public boolean menu;
    public boolean attack;
    public boolean dodge;
    public boolean reload;
    public boolean use;
    public boolean interact;
    public boolean map;
    public boolean inventory;
    public boolean help;
    public boolean fire2;
    public boolean special;
    public boolean switchWeapon;
    public boolean sprint;

    /**
     * Copies every flag. Used to keep the prior frame's state for computeEdges, so any new flag
     * must be added here and in computeEdges, or its edge detection will be wrong.
     */
    public final void copyTo(InputFlags other) {
        other.up = this.up;
        other.down = this.down;
        other.left = this.left;
        other.right = this.right;
        other.fire2 = this.fire2;
        other.special = this.special;
        other.switchWeapon = this.switchWeapon;
		other.sprint = this.sprint;
		other.fire = this.fire;
		other.jump = this.jump;
		other.pause = this.pause;
		other.menu = this.menu;
		other.attack = this.attack;
		other.dodge = this.dodge;
		other.reload = this.reload;
		other.use = this.use;
		other.interact = this.interact;
		other.map = this.map;
		other.inventory = this.inventory;
		other.help = this.help;
    }

    /**
     * A flag becomes true only on the frame it changes from released to pressed. Holding an input
     * yields true once, and releasing it never yields true. current and previous must be different
     * objects from this, or the results read partly updated values.
     */
    public final void computeEdges(InputFlags current, InputFlags previous) {
        this.up = !previous.up && current.up;
        this.down = !previous.down && current.down;
        this.left = !previous.left && current.left;
        this.right = !previous.right && current.right;
        this.fire2 = !previous.fire2 && current.fire2;
        this.special = !previous.special && current.special;
        this.switchWeapon = !previous.switchWeapon && current.switchWeapon;
        this.sprint = !previous.sprint && current.sprint;
        this.fire = !previous.fire && current.fire;
        this.jump = !previous.jump && current.jump;
        this.pause = !previous.pause && current.pause;
        this.menu = !previous.menu && current.menu;
        this.attack = !previous.attack && current.attack;
        this.dodge = !previous.dodge && current.dodge;
        this.reload = !previous.reload && current.reload;
        this.use = !previous.use && current.use;
        this.interact = !previous.interact && current.interact;
        this.map = !previous.map && current.map;
        this.inventory = !previous.inventory && current.inventory;
        this.help = !previous.help && current.help;
    }
}
