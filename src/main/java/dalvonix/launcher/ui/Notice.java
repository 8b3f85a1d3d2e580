/*
 * Shows a dismissible banner whose left accent strip is colored by its kind. Each show call
 * replaces the text and buttons and makes the banner visible. Only INFO starts the seven-second
 * one-shot timer that hides it again.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import dalvonix.launcher.ui.kit.Icons;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;

/**
 * Баннер-уведомление с необязательной кнопкой действия и «×».
 * INFO гаснет сам, WARN/ERROR остаются до закрытия пользователем.
 */
final class Notice extends JPanel {

    enum Kind { INFO, WARN, ERROR }

    /**
     * Read by paintComponent to choose the accent color, so it must be set before the repaint in
     * show.
     */
    private Kind kind = Kind.INFO;
    private final JLabel text = Text.of(" ", Font.PLAIN, 13.5f, Theme.TEXT);
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
    /**
     * Fires once, because setRepeats(false) is called in the constructor, and then hides the whole
     * banner.
     */
    private final Timer hide = new Timer(7000, e -> setVisible(false));

    Notice() {
        super(new BorderLayout(14, 0));
        setOpaque(false);
        setBorder(new EmptyBorder(10, 24, 10, 12));

        actions.setOpaque(false);
        add(text, BorderLayout.CENTER);
        add(actions, BorderLayout.EAST);

        hide.setRepeats(false);
        setVisible(false);

        // Hovering cancels a pending auto-hide and nothing restarts it on exit, so the banner
        // stays until the cross is clicked or show runs again with INFO.
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hide.stop(); }
        });
    }

    /**
     * @param actionTitle подпись кнопки действия, null — не показывать
     * @param onAction    что делать по кнопке
     */
    void show(Kind kind, String message, String actionTitle, Runnable onAction) {
        this.kind = kind;
        text.setText(message);
        // Clears the buttons from the previous call so repeated show calls do not pile up action
        // buttons and crosses.
        actions.removeAll();
        // The action button appears only when both the caption and the callback are given.
        if (actionTitle != null && onAction != null) {
            UiButton b = new UiButton(actionTitle, UiButton.Kind.LINK).fontSize(13f);
            b.addActionListener(e -> onAction.run());
            actions.add(b);
        }
        actions.add(new CloseX(() -> setVisible(false)));
        setVisible(true);
        // The children were just replaced, so the layout is recomputed before painting.
        revalidate();
        repaint();

        // Stopping first keeps an earlier INFO countdown from hiding a WARN or ERROR that replaced
        // it.
        hide.stop();
        if (kind == Kind.INFO) hide.restart();
    }

    /** Маленький крестик закрытия. */
    private static final class CloseX extends JComponent {
        private boolean hover;

        CloseX(Runnable onClose) {
            setPreferredSize(new Dimension(24, 24));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Скрыть");
            // The hover flag only switches the cross between the muted and the normal text color.
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { onClose.run(); }
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e)  { hover = false; repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setColor(hover ? Theme.TEXT : Theme.MUTED);
            Icons.close(g2, getWidth() / 2, getHeight() / 2);
            g2.dispose();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Theme.smooth(g);
        // ERROR uses the danger color, WARN the warning color, and INFO the aqua color.
        Color accent = kind == Kind.ERROR ? Theme.DANGER
                : kind == Kind.WARN ? Theme.WARN : Theme.AQUA;
        int w = getWidth();
        int h = getHeight();
        Theme.panel(g2, 0, 0, w, h, Theme.CARD2);
        g2.setColor(accent);
        // Paints a 6-pixel strip inset 2 pixels from the top, bottom and left edges of the card.
        g2.fillRect(2, 2, 6, h - 4);
        g2.dispose();
    }
}
