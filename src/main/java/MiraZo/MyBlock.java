package MiraZo;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * One block of the PC to master diagram. Blink shows it in another colour for a while.
 */
public class MyBlock extends JLabel
{
    public static final Color IDLE_COLOR  = Color.lightGray;
    public static final Color BLINK_COLOR = Color.orange;

    private final Timer timer;

    public MyBlock(String text)
    {
        super(text, SwingConstants.CENTER);
        setOpaque(true);
        setBackground(IDLE_COLOR);
        setBorder(BorderFactory.createLineBorder(Color.gray));
        timer = new Timer(0, evt -> setBackground(IDLE_COLOR));
        timer.setRepeats(false);
    }

    /**
     * Shows the block in the blink colour for ms milliseconds
     * @param ms : Time in milliseconds
     */
    public void Blink(int ms)
    {
        setBackground(BLINK_COLOR);
        timer.setInitialDelay(ms);
        timer.restart();
    }
}
