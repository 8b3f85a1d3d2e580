package dalvonix.launcher.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A tiny vertical stack: {@code BoxLayout.Y} rows with fixed {@link #gap} spacers. */
final class Col extends JPanel {

    Col() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** @param fillWidth stretch the row to the column width (for full-width fields/buttons). */
    Col add(JComponent c, boolean fillWidth) {
        // BoxLayout aligns rows by alignmentX. Giving every row the same value keeps them flush
        // left.
        c.setAlignmentX(LEFT_ALIGNMENT);
        // Height is pinned to the preferred height at add time, so BoxLayout never stretches it.
        // Set preferred sizes before adding.
        if (fillWidth) c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        super.add(c);
        return this;
    }

    Col gap(int px) {
        super.add(Box.createVerticalStrut(px));
        return this;
    }

    /** Left-aligned horizontal row of components (buttons side by side). */
    static JPanel row(int gap, JComponent... items) {
        // FlowLayout gaps are zero, so only the struts space the items, and none comes before the
        // first.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        for (int i = 0; i < items.length; i++) {
            if (i > 0) p.add(Box.createHorizontalStrut(gap));
            p.add(items[i]);
        }
        return p;
    }
}
