package MiraZo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * The serial link to the master board. Every byte received is handed to the reply parser,
 * GUI.MyCommSM.
 */
public class Communicator
{
    private SerialPort port = null;

    /**
     * Opens a port by its name or path (a pseudo-terminal such as /dev/pts/3 too)
     * @param name : Port name or path
     * @return     : True when the port is open
     */
    public synchronized boolean Open_Port(String name)
    {
        SerialPort newport;

        try
        {
            newport = SerialPort.getCommPort(name);
        }
        catch (SerialPortInvalidPortException e)
        {
            return false;
        }

        newport.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!newport.openPort())
            return false;

        newport.addDataListener(new SerialPortDataListener()
        {
            @Override
            public int getListeningEvents()
            {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event)
            {
                // A port that hangs up is closed, so its listener does not spin; the slaves then
                // time out and show it.
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED)
                    event.getSerialPort().closePort();
                else
                    GUI.MyCommSM.Parse_Bytes(event.getReceivedData());
            }
        });
        port = newport;
        return true;
    }

    public synchronized void Close_Port()
    {
        if (port != null)
            port.closePort();
        port = null;
    }

    public synchronized boolean Is_Open()
    {
        return (port != null);
    }

    /**
     * Sends the bytes to the master. Nothing is sent while the port is closed.
     * @param data : Bytes to send
     */
    public synchronized void writeArray(byte[] data)
    {
        if (port != null)
            port.writeBytes(data, data.length);
    }
}
