package dalvonix.launcher.ui.kit;

import java.awt.Component;

import javax.swing.Timer;

/** A single animated scalar: eases toward a target, repainting the owner each tick. */
public final class Anim {
    private final Component owner;
    private final Timer timer;
    private float v, target;

    /** @param amt easing factor per 16 ms frame (higher = snappier) */
    public Anim(Component owner, float amt) {
        this.owner = owner;
        timer = new Timer(16, e -> {
            float d = target - v;
            // Within 0.01 of the target it snaps there and stops, so get() ends on the target
            // exactly.
            if (Math.abs(d) < .01f) { v = target; ((Timer) e.getSource()).stop(); }
            else v += d * amt;
            owner.repaint();
        });
    }

    /** Ease toward {@code target}. */
    public void to(float target) { this.target = target; if (v != this.target && !timer.isRunning()) timer.start(); }
    /** Jump instantly. */
    public void set(float value) { v = target = value; owner.repaint(); }
    /** Current value, 0–1 by convention. */
    public float get() { return v; }
}
