/*
 * Drives a slave device over the shared GUI link. It builds frames that read its ID, an
 * output-enable config bit and a duty value, writes the config bit and the duty value from GUI
 * controls, and turns replies into widget updates. ProcessResponse handles each reply code found
 * in GUI.MyCommSM. When the reply matches the last command sent, it sets command_found and
 * notifies stick_WaitCommand, which wakes SendCommand_WaitUntilDone. CommThread, started by the
 * constructor, sleeps on stick until Enable, then polls the device and switches the GUI components
 * and status icon between enabled/green and disabled/red.
 */
package MiraZo;

import javax.swing.ImageIcon;

public class DIM430_Comm extends Slave_Comm
{
    /**
     * Each instance starts its own polling thread at construction; it stays blocked on stick until
     * Enable is called.
     */
    CommThread  commthread = new CommThread();
    
    /**
     * Upper-case letters write a setting and lower-case letters read it; the letter becomes byte 2
     * of the frame and is recorded as Comm.TX_Cmd while a wait is pending.
     */
    public static final char READ_DIM430_DEVICE_ID = 'p';
    public static final char WRITE_DIM430_CONFIG   = 'Y';
    public static final char READ_DIM430_CONFIG    = 'y';
    public static final char WRITE_DIM430_DUTY     = 'U';
    public static final char READ_DIM430_DUTY      = 'u';

    /**
     * Reply codes are control characters, separate from the command letters; ProcessResponse
     * switches on them via Comm.RX_Cmd.
     */
    public static final char RESPONSE_DIM430_DEVID  = '\b';
    public static final char RESPONSE_DIM430_CONFIG = '\t';
    public static final char RESPONSE_DIM430_DUTY   = '\n';

    public DIM430_Comm()
    {            
        commthread.start();
    }

    @SuppressWarnings("empty-statement")    
    @Override
    public synchronized void Disable()
    {
        // Clearing is_enabled sends the poll thread back to waiting on stick at its next pass and
        // makes SendCommand_WaitUntilDone return false.
        is_enabled = false;
        is_connected = false;
        GUI.Disable_DIM430_GUIComponents();
        GUI.Icon_DIM430.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png"))); // NOI18N
    }

    public void Change_Config()
    {
        byte[] data = {0, 0};

        // Only bit 0 of the first byte carries the checkbox; the second byte stays 0.
        if      (GUI.jCheckBox_DIM430_OE.isSelected())
            data[0] |= 1;

        Write_Config(data);
    }

    public void Change_Duty()
    {
        byte[] data = {0, 0};

        // Values above 100 are capped, e.g. 120 becomes 100; the second byte stays 0.
        data[0] = (byte)(GUI.jSlider_DIM430_Duty.getValue());
        if(data[0]>100)
            data[0]=100;

        Write_Duty(data);
    }

    @Override
    public Boolean ProcessResponse()
    {
        byte[]  CmdRespByte;        
        String  CmdResp;
        GUI.CommInterface Comm = GUI.MyCommSM;                  // To remove the use of GUI. prefix

        // A reply is acted on only when Get_ResponseAsArray returns exactly two bytes; otherwise
        // it has already set SM to SM_WAIT_HDR or SM_ERROR, and SM_ERROR ends a pending wait.
        switch (Comm.RX_Cmd)
        {
            case RESPONSE_DIM430_DEVID:                
                CmdResp = Get_ResponseAsString();
                if (CmdResp != null)
                {
                    GUI.Text_DIM430_DEVICEID.setText(CmdResp);

                    // Waking the waiter only for the reply it asked for keeps a reply to an
                    // earlier or different command from ending the wait.
                    if (Comm.TX_Cmd == READ_DIM430_DEVICE_ID)
                    {
                        synchronized(stick_WaitCommand)
                        {
                            command_found = true;
                            stick_WaitCommand.notify();
                        }
                    }

                    // SM_DONE is set only after a reply was parsed, so a rejected reply leaves SM
                    // as Get_ResponseAsArray left it.
                    Comm.SM = GUI.Response_SM.SM_DONE;     // Reset the command processor to process new commands
                }
                break;

            case RESPONSE_DIM430_CONFIG:
                CmdRespByte = Get_ResponseAsArray();
                if (CmdRespByte != null)
                {
                    // Bit 0 of the first byte is the output-enable state.
                    if ((CmdRespByte[0] & 1) == 1)
                        GUI.jCheckBox_DIM430_OE.setSelected(true);
                    else
                        GUI.jCheckBox_DIM430_OE.setSelected(false);

                    if (Comm.TX_Cmd == READ_DIM430_CONFIG)
                    {
                        synchronized(stick_WaitCommand)
                        {
                            command_found = true;
                            stick_WaitCommand.notify();
                        }
                    }
                    
                    Comm.SM = GUI.Response_SM.SM_DONE;
                }
                break;                

            case RESPONSE_DIM430_DUTY:
                CmdRespByte = Get_ResponseAsArray();
                if (CmdRespByte != null)
                {
                    // The two bytes are combined low byte first, e.g. {50, 0} gives 50.
                    GUI.jSlider_DIM430_Duty.setValue(CmdRespByte[0] + (CmdRespByte[1] << 8));

                    if (Comm.TX_Cmd == READ_DIM430_DUTY)
                    {
                        synchronized(stick_WaitCommand)
                        {
                            command_found = true;
                            stick_WaitCommand.notify();
                        }
                    }

                    Comm.SM = GUI.Response_SM.SM_DONE;
                }
                break;

            default:
                // Unknown codes are only logged; true is still returned.
                System.out.println("Incorrect");
        }
        return true;
    }

    public void Read_DeviceID()
    {
        byte[] command;

        // Frame layout: marker byte -128, then the count of bytes after it (1 for a read, 3 for a
        // write), then the command letter, then any data.
        command = new byte[] {-128, 0x01, READ_DIM430_DEVICE_ID};
        SendCommand(command);
    }
    
    /**
     * Blocks until the reply arrives, 500 ms pass, or the reply state reports an error. An
     * interrupt is returned as false, and the thread keeps its interrupt status so that the
     * polling loop stops.
     */
    public Boolean Read_DeviceID_WaitUntilDone() 
    {
        byte[] command = new byte[] {-128, 0x01, READ_DIM430_DEVICE_ID };
        try 
        {
            return SendCommand_WaitUntilDone(command);
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        
        return false;
    }
    
    public void Read_Config()
    {
        byte[] command;

        command = new byte[]{-128, 0x01, READ_DIM430_CONFIG};
                SendCommand(command);
    }

    public Boolean Read_Config_WaitUntilDone()
    {
        byte[] command;

        command = new byte[]{-128, 0x01, READ_DIM430_CONFIG};
        try
        {
            return SendCommand_WaitUntilDone(command);
        } 
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return false;
    }    
    
    public void Write_Config(byte[] data)
    {
        byte[] command;

        // data must hold at least two bytes.
        command = new byte[]{-128, 0x03, WRITE_DIM430_CONFIG, data[0], data[1]};
        SendCommand(command);
    }
    
    public void Read_Duty()
    {
        byte[] command;

        command = new byte[] {-128, 0x01, READ_DIM430_DUTY};
        SendCommand(command);
    }

    public Boolean Read_Duty_WaitUntilDone()
    {
        byte[] command;

        command = new byte[]{-128, 0x01, READ_DIM430_DUTY};
        try
        {
            return SendCommand_WaitUntilDone(command);
        } 
        catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return false;
    }    
    
    public void Write_Duty(byte[] data)
    {
        byte[] command;

        command = new byte[]{-128, 3, WRITE_DIM430_DUTY, data[0], data[1]};
        SendCommand(command);
    }
    
    public class CommThread extends Thread
    {
        @SuppressWarnings("empty-statement")
        @Override
        public void run()
        {
        	try
        	{
                while (true)
                {
                    // The check on the next line is repeated because wait() can also return
                    // without Enable having been called. The flag is read again under the lock,
                    // so an Enable that comes before the wait is not lost.
                    if (!is_enabled)
                        synchronized(stick)
                        {
                            if (!is_enabled)
                                stick.wait();
                        }

                    if (is_enabled)
                    {
                        if (!is_connected)
                        {
                            // Set before the reads because Get_ResponseAsArray discards replies
                            // while is_connected is false, so the handshake replies would
                            // otherwise never be parsed.
                            is_connected = true;
                            // The config read runs only if the ID read succeeded, and it also
                            // loads the checkbox from the device.
                            if (Read_DeviceID_WaitUntilDone() && Read_Config_WaitUntilDone())
                            {
                                GUI.Enable_DIM430_GUIComponents();
                                is_connected = true;
                                GUI.Icon_DIM430.setIcon(new ImageIcon(getClass().getResource("/Resources/green.png"))); // NOI18N
                            } else
                            {
                                GUI.Disable_DIM430_GUIComponents();
                                GUI.Icon_DIM430.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png"))); // NOI18N
                                is_connected = false;
                            }
                            // After a first-contact attempt, the thread retries after 500 ms;
                            // continue skips the 2000 ms heartbeat delay.
                            sleep(500);
                            continue;
                        } else if (Read_DeviceID_WaitUntilDone())
                        {
                            is_connected = true;
                            GUI.Enable_DIM430_GUIComponents();
                            GUI.Icon_DIM430.setIcon(new ImageIcon(getClass().getResource("/Resources/green.png"))); // NOI18N
                        } else
                        {
                            GUI.Disable_DIM430_GUIComponents();
                            GUI.Icon_DIM430.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png"))); // NOI18N
                            is_connected = false;
                        }
                        sleep(2000);
                    }
                }            
            } 
            catch (InterruptedException e)
            {
        		// An interrupt ends the thread for good. The WaitUntilDone methods restore the
        		// interrupt flag, so the next sleep throws and reaches here.
        		e.printStackTrace();
			}
        }
    }
}
