package MiraZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs as a user runs them: the window, started as main does, against the board's stand-in on
 * a pseudo-terminal.
 */
public class GUITest
{
    static Process Board;
    static String Board_Port;
    static BlockingQueue<String> Board_Frames;               // Frames the stand-in got, as it prints them

    @BeforeAll
    static void Start_Window() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> new GUI().setVisible(true));
    }

    @BeforeEach
    void Start_Board() throws Exception
    {
        Board = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MasterBoard.java", "25.0", "100")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(Board.getInputStream()));
        Board_Port = reader.readLine().substring("Port: ".length());
        Board_Frames = new LinkedBlockingQueue<>();
        Thread lines = new Thread(() -> reader.lines().forEach(Board_Frames::add));
        lines.setDaemon(true);
        lines.start();
    }

    @AfterEach
    void Stop_Board() throws Exception
    {
        if (GUI.MyCommSM.communicator.Is_Open())
            Press_Connect(Board_Port);
        Board.destroy();
        Board.waitFor();
    }

    static void Press_Connect(String port) throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            GUI.jComboBox_Port.getEditor().setItem(port);
            GUI.jButton_Connect.doClick();
        });
    }

    static void Await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    static boolean Is_Green(JLabel icon)
    {
        return ((ImageIcon) icon.getIcon()).getDescription().endsWith("green.png");
    }

    static void Await_Connected() throws InterruptedException
    {
        Await(() -> Is_Green(GUI.Icon_TMP006) && Is_Green(GUI.Icon_DIM430));
    }

    @Test
    void Connect_Shows_Both_Slaves() throws Exception
    {
        assertTrue(GUI.jButton_Connect.isShowing());
        assertFalse(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertFalse(GUI.jCheckBox_DIM430_OE.isEnabled());

        Press_Connect(Board_Port);
        Await(() -> GUI.Block_PC.getBackground() == MyBlock.BLINK_COLOR
                && GUI.Block_PCtoMaster.getBackground() == MyBlock.BLINK_COLOR);
        Await_Connected();

        assertEquals("0x0067", GUI.Text_TMP006_DEVICEID.getText());
        assertEquals("0x5449", GUI.Text_TMP006_MANUFID.getText());
        assertEquals(1, GUI.jComboBox_TMP006_MOD.getSelectedIndex());       // Config 0x7400
        assertEquals(2, GUI.jComboBox_TMP006_ConvRate.getSelectedIndex());
        assertFalse(GUI.jCheckBox_TMP006_DRDY.isSelected());
        assertTrue(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertEquals("0x0430", GUI.Text_DIM430_DEVICEID.getText());
        assertFalse(GUI.jCheckBox_DIM430_OE.isSelected());
        assertTrue(GUI.jCheckBox_DIM430_OE.isEnabled());
        assertTrue(Is_Green(GUI.Icon_Status));
    }

    @Test
    void Polls_Device_IDs_Until_Board_Stops() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        Board_Frames.clear();
        Thread.sleep(2500);
        assertTrue(Board_Frames.contains("d 0x0000"));
        assertTrue(Board_Frames.contains("p 0x0000"));

        Board.destroy();
        Await(() -> !Is_Green(GUI.Icon_TMP006) && !Is_Green(GUI.Icon_DIM430));
        assertFalse(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertFalse(GUI.jCheckBox_DIM430_OE.isEnabled());
    }

    @Test
    void Disconnect_And_Missing_Port() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        Press_Connect(Board_Port);
        assertFalse(GUI.MyCommSM.communicator.Is_Open());
        assertFalse(Is_Green(GUI.Icon_TMP006));
        assertFalse(Is_Green(GUI.Icon_DIM430));
        assertFalse(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertFalse(GUI.jCheckBox_DIM430_OE.isEnabled());

        Press_Connect("/dev/no-such-port");
        assertEquals("Cannot open port /dev/no-such-port", GUI.jLabel_Message.getText());
        assertEquals("Connect", GUI.jButton_Connect.getText());
        assertFalse(GUI.MyCommSM.communicator.Is_Open());
    }
}
