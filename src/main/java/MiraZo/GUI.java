/*
 * Builds the Swing window and keeps, as static fields, the serial reply parser, the two slave
 * objects and every control they update, so the slave classes and the tests reach them without a
 * reference. Bytes from the Communicator's listener thread go into CommInterface.Parse_Bytes.
 * Parse_Bytes assembles frames and, for a known reply code, calls the matching slave's
 * ProcessResponse while it still holds the mutex. The Connect button opens the port before
 * enabling both slaves, and disables them before closing it. Control listeners write to the board
 * only when they fire on the event dispatch thread, so a control that a reply sets on another
 * thread is not sent back. Each GUI constructed replaces every static field.
 */
package MiraZo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.concurrent.Semaphore;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.fazecast.jSerialComm.SerialPort;

/**
 * The main window. It holds the serial link with its reply parser (MyCommSM), the two slaves and
 * their panels. The slave classes reach all of these as static members.
 */
public class GUI extends JFrame
{
    /**
     * State of the reply parser. SM_BUSY while a frame arrives; any other state waits for the next
     * 0x80.
     */
    public static enum Response_SM
    {
        SM_WAIT_HDR,
        SM_BUSY,
        /**
         * The parser never sets SM_DONE or SM_ERROR itself; they record how a handled frame ended,
         * SM_DONE for a good reply and SM_ERROR for a bad one. Like SM_WAIT_HDR, both accept only
         * a new header.
         */
        SM_DONE,
        SM_ERROR
    }

    /**
     * The serial link and its reply parser. A reply frame is 0x80, N, the reply code, then N-1
     * data bytes.
     */
    public static class CommInterface
    {
        /**
         * Set from the masked byte, so it lies in 0..255. It is reset to 0 at each header and
         * stays 0 for a frame whose N is 0.
         */
        public char         RX_Cmd;                                 // Reply code of the last frame
        public byte         TX_Cmd;                                 // Command that waits for its reply
        public Response_SM  SM = Response_SM.SM_WAIT_HDR;
        /**
         * N is at most 255 after masking, so a frame carries at most 254 data bytes and always
         * fits here.
         */
        public byte[]       SMB_Resp_Buff = new byte[255];          // Data bytes of the last frame
        /**
         * Counts only the bytes after the reply code, so once a frame with N of at least 1 ends,
         * it equals N-1.
         */
        public int          RX_Counter;                             // Number of data bytes received
        public Semaphore    mutex = new Semaphore(1);
        public boolean      WaitCmd = false;                        // True while a command waits for its reply
        public Communicator communicator = new Communicator();

        private int RX_Index;                                       // Bytes received after the 0x80
        private int RX_Length;                                      // N of the frame

        /**
         * Parses the received bytes under the mutex, so a waiting command reads a whole result
         * @param data : Bytes as they came from the serial link
         */
        public void Parse_Bytes(byte[] data)
        {
            // Taken uninterruptibly, so a received chunk is never skipped because the listener
            // thread was interrupted.
            mutex.acquireUninterruptibly();
            try
            {
                // Masking makes 0x80 and lengths above 127 compare as unsigned. A chunk may hold
                // part of a frame or several frames, because the state carries over from one call
                // to the next.
                for (byte b : data)
                    Parse_Byte(b & 0xFF);
            }
            finally
            {
                // Released in finally, so an exception thrown by a slave handler does not leave
                // the mutex taken for good.
                mutex.release();
            }
        }

        private void Parse_Byte(int b)
        {
            // Only outside SM_BUSY is 0x80 a header. Inside a frame it is read as a plain length,
            // code or data byte, so frame contents are never mistaken for a new start.
            if (SM != Response_SM.SM_BUSY)
            {
                if (b == 0x80)                                      // Header of a new frame
                {
                    SM = Response_SM.SM_BUSY;
                    // The counters and code are reset at a header, not at a frame's end. The last
                    // frame's code, count and data therefore stay readable until the next 0x80.
                    RX_Index = 0;
                    RX_Counter = 0;
                    RX_Cmd = 0;
                }
                return;
            }

            // RX_Index counts from 1: index 1 is N, index 2 is the reply code, and index 3 onward
            // is data.
            RX_Index++;
            if      (RX_Index == 1)
                RX_Length = b;
            else if (RX_Index == 2)
                RX_Cmd = (char) b;
            else
                SMB_Resp_Buff[RX_Counter++] = (byte) b;

            // The frame ends N bytes after the header's following byte. With N = 3, index 1 is 3,
            // index 2 is the code, and indexes 3 and 4 are data; at index 4, 4 > 3, so two data
            // bytes are kept. With N = 0 the frame ends on the length byte with RX_Cmd still 0.
            // With N = 1 it ends on the code with no data.
            if (RX_Index > RX_Length)                               // The whole frame is here
            {
                // A code listed in no case reaches no handler and falls through to the reset
                // below.
                switch (RX_Cmd)
                {
                    // Handlers run on the serial listener thread while Parse_Bytes holds the
                    // mutex.
                    case TMP006_Comm.RESPONSE_TMP006_V:
                    case TMP006_Comm.RESPONSE_TMP006_T:
                    case TMP006_Comm.RESPONSE_TMP006_CONFIG:
                    case TMP006_Comm.RESPONSE_TMP006_MANID:
                    case TMP006_Comm.RESPONSE_TMP006_DEVID:
                        TMP006.ProcessResponse();
                        break;
                    case DIM430_Comm.RESPONSE_DIM430_DEVID:
                    case DIM430_Comm.RESPONSE_DIM430_CONFIG:
                    case DIM430_Comm.RESPONSE_DIM430_DUTY:
                        DIM430.ProcessResponse();
                        break;
                }
                // A frame that nobody took leaves SM_BUSY; the parser waits for the next header.
                if (SM == Response_SM.SM_BUSY)
                    SM = Response_SM.SM_WAIT_HDR;
            }
        }
    }

    /**
     * The listeners read these fields when they fire, not when they are wired. That is why TMP006
     * and DIM430 can be assigned after initComponents has attached the listeners that call them.
     */
    public static CommInterface MyCommSM;
    public static TMP006_Comm   TMP006;
    public static DIM430_Comm   DIM430;

    public static MyBlock       Block_PC;
    public static MyBlock       Block_PCtoMaster;
    public static JLabel        Icon_Status;
    public static JLabel        Icon_TMP006;
    public static JLabel        Icon_DIM430;

    public static JComboBox<String> jComboBox_Port;
    public static JButton       jButton_Connect;
    public static JLabel        jLabel_Message;

    public static JTextField    Text_TMP006_DEVICEID;
    public static JTextField    Text_TMP006_MANUFID;
    public static JTextField    Text_TMP006_THex;
    public static JTextField    Text_TMP006_TC;
    public static JTextField    Text_TMP006_VHex;
    public static JTextField    Text_TMP006_Volt;
    public static JButton       jButton_TMP006_ReadTemp;
    public static JButton       jButton_TMP006_ReadVolt;
    public static JComboBox<String> jComboBox_TMP006_MOD;
    public static JComboBox<String> jComboBox_TMP006_ConvRate;
    public static JCheckBox     jCheckBox_TMP006_DRDY;
    public static MyThermometer AmbientTherm;
    public static MyThermometer ObjectTherm;

    public static JTextField    Text_DIM430_DEVICEID;
    public static JCheckBox     jCheckBox_DIM430_OE;
    public static JSlider       jSlider_DIM430_Duty;
    public static JButton       jButton_DIM430_ReadDuty;

    /**
     * The controls turned on and off with each slave; the read-only text fields are not among
     * them.
     */
    private static JComponent[] TMP006_Controls;
    private static JComponent[] DIM430_Controls;

    public GUI()
    {
        MyCommSM = new CommInterface();
        initComponents();
        TMP006 = new TMP006_Comm();
        DIM430 = new DIM430_Comm();
    }

    private void initComponents()
    {
        setTitle("MiraZo");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The port box, the PC -> master diagram and the status icon
        jComboBox_Port = new JComboBox<>();
        // Editable, so a port the scan below misses, such as a path typed by hand, can still be
        // chosen.
        jComboBox_Port.setEditable(true);
        // Ports are listed once, at start-up; a port that appears later must be typed.
        for (SerialPort port : SerialPort.getCommPorts())
            jComboBox_Port.addItem(port.getSystemPortPath());
        jComboBox_Port.setPreferredSize(new Dimension(180, 25));
        jButton_Connect = new JButton("Connect");
        jButton_Connect.addActionListener(evt -> jButton_ConnectActionPerformed());
        Block_PC = new MyBlock("PC");
        Block_PCtoMaster = new MyBlock("PC \u2192 Master");
        Block_PC.setPreferredSize(new Dimension(60, 25));
        Block_PCtoMaster.setPreferredSize(new Dimension(110, 25));
        Icon_Status = New_Icon("Status");
        jLabel_Message = new JLabel(" ");

        JPanel Panel_Port = new JPanel(new FlowLayout(FlowLayout.LEFT));
        Panel_Port.add(new JLabel("Port"));
        Panel_Port.add(jComboBox_Port);
        Panel_Port.add(jButton_Connect);
        Panel_Port.add(Block_PC);
        Panel_Port.add(Block_PCtoMaster);
        Panel_Port.add(Icon_Status);

        // TMP006 panel
        Icon_TMP006 = New_Icon("TMP006");
        Text_TMP006_DEVICEID = New_Text();
        Text_TMP006_MANUFID = New_Text();
        Text_TMP006_THex = New_Text();
        Text_TMP006_TC = New_Text();
        Text_TMP006_VHex = New_Text();
        Text_TMP006_Volt = New_Text();
        jComboBox_TMP006_MOD = new JComboBox<>(new String[] {"Power-down", "Continuous"});
        jComboBox_TMP006_ConvRate = new JComboBox<>(new String[] {"4 conv/s", "2 conv/s", "1 conv/s", "0.5 conv/s", "0.25 conv/s"});
        jCheckBox_TMP006_DRDY = new JCheckBox("DRDY");
        jButton_TMP006_ReadTemp = new JButton("Read");
        jButton_TMP006_ReadVolt = new JButton("Read");
        jButton_TMP006_ReadTemp.addActionListener(evt -> TMP006.Read_AmbientTemp());
        jButton_TMP006_ReadVolt.addActionListener(evt -> TMP006.Read_Voltage());
        // All three config controls share one handler, which passes a change on only when the user
        // made it.
        jComboBox_TMP006_MOD.addActionListener(evt -> TMP006_ConfigActionPerformed());
        jComboBox_TMP006_ConvRate.addActionListener(evt -> TMP006_ConfigActionPerformed());
        jCheckBox_TMP006_DRDY.addActionListener(evt -> TMP006_ConfigActionPerformed());
        AmbientTherm = New_Thermometer("Ambient");
        ObjectTherm = New_Thermometer("Object");

        JPanel Panel_TMP006 = New_Panel("TMP006");
        Panel_TMP006.add(New_Row(Icon_TMP006));
        Panel_TMP006.add(New_Row(new JLabel("Device ID"), Text_TMP006_DEVICEID, new JLabel("Manuf. ID"), Text_TMP006_MANUFID));
        Panel_TMP006.add(New_Row(new JLabel("Temperature"), Text_TMP006_THex, Text_TMP006_TC, jButton_TMP006_ReadTemp));
        Panel_TMP006.add(New_Row(new JLabel("Voltage"), Text_TMP006_VHex, Text_TMP006_Volt, jButton_TMP006_ReadVolt));
        Panel_TMP006.add(New_Row(new JLabel("Mode"), jComboBox_TMP006_MOD, new JLabel("Rate"), jComboBox_TMP006_ConvRate, jCheckBox_TMP006_DRDY));
        JPanel Panel_Dials = new JPanel(new GridLayout(1, 2));
        Panel_Dials.add(AmbientTherm.chartPanel);
        Panel_Dials.add(ObjectTherm.chartPanel);
        Panel_TMP006.add(Panel_Dials);
        TMP006_Controls = new JComponent[] {jComboBox_TMP006_MOD, jComboBox_TMP006_ConvRate, jCheckBox_TMP006_DRDY,
                                          jButton_TMP006_ReadTemp, jButton_TMP006_ReadVolt};

        // DIM430 panel
        Icon_DIM430 = New_Icon("DIM430");
        Text_DIM430_DEVICEID = New_Text();
        jCheckBox_DIM430_OE = new JCheckBox("Output enable");
        jSlider_DIM430_Duty = new JSlider(0, 100, 0);
        jSlider_DIM430_Duty.setMajorTickSpacing(25);
        jSlider_DIM430_Duty.setPaintTicks(true);
        jSlider_DIM430_Duty.setPaintLabels(true);
        jButton_DIM430_ReadDuty = new JButton("Read");
        jCheckBox_DIM430_OE.addActionListener(evt ->
        {
            // A change reaches DIM430.Change_Config only when it happens on the event dispatch
            // thread.
            if (By_User())
                DIM430.Change_Config();
        });
        jSlider_DIM430_Duty.addChangeListener(evt ->
        {
            // While the knob is dragged, getValueIsAdjusting is true and nothing is sent; the
            // release sends one duty. A setValue from the serial thread also fires this listener,
            // but By_User stops it there.
            if (!jSlider_DIM430_Duty.getValueIsAdjusting() && By_User())    // Once let go
                DIM430.Change_Duty();
        });
        jButton_DIM430_ReadDuty.addActionListener(evt -> DIM430.Read_Duty());

        JPanel Panel_DIM430 = New_Panel("DIM430");
        Panel_DIM430.add(New_Row(Icon_DIM430));
        Panel_DIM430.add(New_Row(new JLabel("Device ID"), Text_DIM430_DEVICEID));
        Panel_DIM430.add(New_Row(jCheckBox_DIM430_OE));
        Panel_DIM430.add(New_Row(new JLabel("Duty %"), jSlider_DIM430_Duty, jButton_DIM430_ReadDuty));
        DIM430_Controls = new JComponent[] {jCheckBox_DIM430_OE, jSlider_DIM430_Duty, jButton_DIM430_ReadDuty};

        // Nothing is connected yet
        Disable_TMP006_GUIComponents();
        Disable_DIM430_GUIComponents();

        JPanel Panel_Slaves = new JPanel(new BorderLayout());
        Panel_Slaves.add(Panel_TMP006, BorderLayout.CENTER);
        Panel_Slaves.add(Panel_DIM430, BorderLayout.EAST);
        getContentPane().add(Panel_Port, BorderLayout.NORTH);
        getContentPane().add(Panel_Slaves, BorderLayout.CENTER);
        getContentPane().add(jLabel_Message, BorderLayout.SOUTH);
        // Sizes the window from the preferred sizes set above.
        pack();
    }

    /**
     * Connect opens the port and enables both slaves; pressed again it disables them and closes the
     * port
     */
    private void jButton_ConnectActionPerformed()
    {
        // The editor's text is read, not the selected item, so a typed path counts even without
        // Enter. trim drops surrounding spaces.
        String name = String.valueOf(jComboBox_Port.getEditor().getItem()).trim();

        // The same button toggles: an open port means this press disconnects.
        if (MyCommSM.communicator.Is_Open())
        {
            // The slaves are disabled while the port is still open, and below they are enabled
            // only after Open_Port has succeeded.
            TMP006.Disable();
            DIM430.Disable();
            MyCommSM.communicator.Close_Port();
            jButton_Connect.setText("Connect");
            jLabel_Message.setText("Disconnected");
        }
        else if (MyCommSM.communicator.Open_Port(name))
        {
            jButton_Connect.setText("Disconnect");
            jLabel_Message.setText("Connected to " + name);
            TMP006.Enable();
            DIM430.Enable();
        }
        else
            jLabel_Message.setText("Cannot open port " + name);
    }

    private void TMP006_ConfigActionPerformed()
    {
        if (By_User())
            TMP006.Change_Config();
    }

    /**
     * Replies set the controls from the serial link's thread. Only a change made on the event
     * dispatch thread, the user's, is written to the board.
     */
    private static boolean By_User()
    {
        return SwingUtilities.isEventDispatchThread();
    }

    public static void Enable_TMP006_GUIComponents()
    {
        Set_Enabled(TMP006_Controls, true);
    }

    public static void Disable_TMP006_GUIComponents()
    {
        Set_Enabled(TMP006_Controls, false);
    }

    public static void Enable_DIM430_GUIComponents()
    {
        Set_Enabled(DIM430_Controls, true);
    }

    public static void Disable_DIM430_GUIComponents()
    {
        Set_Enabled(DIM430_Controls, false);
    }

    /**
     * Enabling a control fires none of its action listeners, so this sends nothing to the board.
     */
    private static void Set_Enabled(JComponent[] controls, boolean enabled)
    {
        for (JComponent control : controls)
            control.setEnabled(enabled);
    }

    private static JLabel New_Icon(String text)
    {
        // Every icon starts red. An ImageIcon made from a URL takes the URL's text as its
        // description, and the tests match its ending to tell red from green.
        return new JLabel(text, new ImageIcon(GUI.class.getResource("/Resources/red.png")), JLabel.LEFT); // NOI18N
    }

    private static JTextField New_Text()
    {
        JTextField text = new JTextField(8);

        // Read-only, since these fields only show values taken from replies.
        text.setEditable(false);
        return text;
    }

    private static MyThermometer New_Thermometer(String title)
    {
        MyThermometer therm = new MyThermometer();

        therm.SetTitle(title);
        therm.SetRanges();
        // The chart panel's size is set because it is that panel, not the thermometer, that is
        // added to the layout.
        therm.chartPanel.setPreferredSize(new Dimension(260, 260));
        return therm;
    }

    private static JPanel New_Panel(String title)
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    private static JPanel New_Row(JComponent... components)
    {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));

        for (JComponent component : components)
            row.add(component);
        // Caps the row's height at its preferred height, so the vertical BoxLayout does not
        // stretch rows to fill the panel; the width may still grow.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    public static void main(String args[])
    {
        // The window is built and shown on the event dispatch thread, the thread By_User treats as
        // the user's.
        java.awt.EventQueue.invokeLater(() -> new GUI().setVisible(true));
    }
}
