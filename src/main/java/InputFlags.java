/**
 * Holds one boolean per game or phone key and derives press events from two snapshots of them.
 * copyTo duplicates every flag into another instance. computeEdges fills the receiver with the
 * flags that are set in a current snapshot but clear in a previous one. The previous snapshot must
 * therefore be saved from the current one only after the edges are computed, because copying first
 * makes both snapshots equal and every edge false. A new flag has to be added to both methods,
 * since each lists all fields by hand.
 */
public final class InputFlags {

    /**
     * Each flag is true while its key is held in a snapshot. In an instance filled by
     * computeEdges, it is true only on the step where the key went from released to pressed.
     */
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
    public boolean softLeft;
    public boolean softRight;
    public boolean send;
    public boolean pound;
    public boolean star;
    public boolean key0;
    public boolean key1;
    public boolean key2;
    public boolean key3;
    public boolean key4;
    public boolean key5;
    public boolean key6;
    public boolean key7;
    public boolean key8;
    public boolean key9;

    /**
     * Overwrites all 35 flags of other with this instance's values; other must not be null, and
     * copying to itself changes nothing.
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
		other.softLeft = this.softLeft;
		other.softRight = this.softRight;
		other.send = this.send;
		other.pound = this.pound;
		other.star = this.star;
		other.key0 = this.key0;
		other.key1 = this.key1;
		other.key2 = this.key2;
		other.key3 = this.key3;
		other.key4 = this.key4;
		other.key5 = this.key5;
		other.key6 = this.key6;
		other.key7 = this.key7;
		other.key8 = this.key8;
		other.key9 = this.key9;
    }

    /**
     * Each field becomes a rising edge: previous false and current true gives true, held in both
     * gives false, and released gives false. Every line reads only its own field of the two inputs
     * before writing it, so this may also be current or previous.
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
        this.softLeft = !previous.softLeft && current.softLeft;
        this.softRight = !previous.softRight && current.softRight;
        this.send = !previous.send && current.send;
        this.pound = !previous.pound && current.pound;
        this.star = !previous.star && current.star;
        this.key0 = !previous.key0 && current.key0;
        this.key1 = !previous.key1 && current.key1;
        this.key2 = !previous.key2 && current.key2;
        this.key3 = !previous.key3 && current.key3;
        this.key4 = !previous.key4 && current.key4;
        this.key5 = !previous.key5 && current.key5;
        this.key6 = !previous.key6 && current.key6;
        this.key7 = !previous.key7 && current.key7;
        this.key8 = !previous.key8 && current.key8;
        this.key9 = !previous.key9 && current.key9;
    }
}
