package MiraZo;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

/**
 * Base class for one slave device on the bus. It holds the enable and connection flags. The stick
 * monitor wakes a polling thread on Enable. The stick_WaitCommand monitor wakes
 * SendCommand_WaitUntilDone on a reply or a timeout.
 */
public class Slave_Comm
{    
    public Boolean      is_enabled      = false;
    public Boolean      is_connected    = false;

    Object stick;
    
    Object stick_WaitCommand;
    Boolean command_found = false;
    Boolean command_timeout = false;

    public Slave_Comm()
    {
        is_enabled = false;
        is_connected = false;
        stick = new Object();
        stick_WaitCommand = new Object();
        command_found = false;
        command_timeout = false;
    }

    /**
     * The flag is set before notify so the woken thread sees the enabled state. notify wakes only
     * one thread waiting on stick.
     */
    public void Enable()
    {
        is_enabled = true;
        
        synchronized(stick)
        {
            stick.notify();
        }
    }
    
    /**
     * Does not notify anyone. A polling thread finishes its current pass and then blocks at the
     * top of its loop.
     */
    public synchronized void Disable()
    {
        is_enabled = false;
        is_connected = false;
    }

    protected static final char[]   hexConvArray = "0123456789ABCDEF".toCharArray();
    
    /**
     *      A function to convert two bytes to ASCII character string in reverse byte order
     * @param bytes : Input array of 2 bytes to convert
     * @return      : ASCII character string
     */        
    public static String ReverseWordToASCII(byte[] bytes) 
    {
        // Needs at least two bytes, and bytes[1] is printed first: {0x34, 0x12} gives "1234".
        char[] hexArray = new char[4];
        
        hexArray[0] = hexConvArray[(bytes[1] & 0xFF) >>> 4];
        hexArray[1] = hexConvArray[bytes[1] & 0xFF & 0x0F];
        hexArray[2] = hexConvArray[(bytes[0] & 0xFF) >>> 4];
        hexArray[3] = hexConvArray[bytes[0] & 0xFF & 0x0F];
        
        return new String(hexArray);
    }

    /**
     *      A function to convert a byte to ASCII character string of two hex characters representing the value of the byte in reverse byte order
     * @param bytes : Input array of bytes to convert (byte order is reversed in the ASCII character string)
     * @return      : ASCII character string
     */       
    public static String ReverseBytesToASCII(byte[] bytes) 
    {        
        // Three characters per byte, filled from the end. {0x12, 0xAB} gives "AB 12 ", and an
        // empty array gives "".
        char[] hexArray = new char[bytes.length * 3];
        int cnt = bytes.length * 3 - 1;
        
        for (int i = 0; i < bytes.length; i++) 
        {
            int temp = bytes[i] & 0xFF;
            hexArray[cnt--] =  ' ';
            hexArray[cnt--] = hexConvArray[temp & 0x0F];
            hexArray[cnt--] = hexConvArray[temp >>> 4];            
        }
        
        return new String(hexArray);        
    }        
    
    /**
     *      A function to convert a byte array to ASCII character string of hex characters representing the value of the byte array
     * @param bytes : Input array to convert
     * @return      : ASCII character string
     */    
    public static String BytesToASCII(byte[] bytes) 
    {        
        // {0x12, 0xAB} gives "12 AB " with a trailing space.
        char[] hexArray = new char[bytes.length * 3];    
        int cnt = 0;
        
        for (int i = 0; i < bytes.length; i++) 
        {
            int temp = bytes[i] & 0xFF;
            hexArray[cnt++] = hexConvArray[temp >>> 4];
            hexArray[cnt++] = hexConvArray[temp & 0x0F];
            hexArray[cnt++] =  ' ';
        }
        
        return new String(hexArray);              
    }        
    
    /**
     * A function to convert a byte array to ASCII character string with byte order being reversed
     * @param data: Input array of bytes
     * @return    : ASCII character string
     */
    private String ArraytoHexString(byte[] data)
    {
        return(ReverseBytesToASCII(data));               
    }       

    /**
     * A function to convert a byte array to ASCII character string with or without byte order being reversed    
     * @param data   : Input array of bytes
     * @param reverse: Invert the byte order
     * @return       : ASCII character string
     */    
    private String ArraytoHexString(byte[] data, Boolean reverse)
    {        
        if (reverse)
            return(ReverseBytesToASCII(data));   
        else
            return(BytesToASCII(data));
    }

    /**
     * A function to get the response from the device (Slave device)
     * @return : ASCII character string as the result of response
     */    
    public String Get_ResponseAsString()
    {        
        byte[] Resp_Array;
        String Resp_String = null;        

        Resp_Array = Get_ResponseAsArray();

        // Only a reply of exactly two bytes is formatted: {0x34, 0x12} gives "0x1234". Anything
        // else gives null.
        if  (Resp_Array  != null && Resp_Array.length==2)               // that is if we have expected word of data
            Resp_String = ("0x" + ReverseWordToASCII(Resp_Array));
           
        return(Resp_String);
    }    

    /**
     * A function to get the response from the device (Slave device)
     * @return : Byte array as the result of response
     */    
    public byte[] Get_ResponseAsArray()
    {
        // Returns the first two bytes of SMB_Resp_Buff, or null. There is a side effect on
        // Comm.SM: it returns to SM_WAIT_HDR while disconnected, and becomes SM_ERROR on a wrong
        // byte count, which also ends a pending SendCommand_WaitUntilDone.
        byte[] Resp_Array = null;
        GUI.CommInterface Comm = GUI.MyCommSM;

        if      (is_connected == false)                                // Is the device connected ?
        {
            Comm.SM = GUI.Response_SM.SM_WAIT_HDR;	
        }
        else if (Comm.RX_Counter == 2)                                 // Is the number of bytes correctly received ?       
        {
            Resp_Array = Arrays.copyOf(Comm.SMB_Resp_Buff, 2);                           
        }
        else                                                            // The number of received bytes is not correct
            Comm.SM = GUI.Response_SM.SM_ERROR;
        
        return(Resp_Array);
    }    

    /**
     * A function default implementation of processing response. It is expected to be overridden.
     * @return : True for successful processing of response
     */    
    public Boolean ProcessResponse()
    {
        return(false);
    }

    /* A function to send a command to Slave/master
     * @paramcmd : Command array
     * @return   : True on successful sending of command
     */
    public boolean SendCommand(byte [] cmd)
    {
        GUI.CommInterface Comm = GUI.MyCommSM;
    
        // This accepts two bytes, but SendCommand_WaitUntilDone reads cmd[2] and so needs at least
        // three.
        if      (cmd.length < 2)                                 // Check error of not having enough command bytes
            return(false);
            
        GUI.Block_PC.Blink(200);
        GUI.Block_PCtoMaster.Blink(200);
        Comm.communicator.writeArray(cmd);            

        return(true);
    }    

    /**
     * Sends one command and waits for its reply. It returns true only if ProcessResponse reports a
     * reply matching this command. Timeout, error state, a missing reply or a Disable during the
     * wait give false, so the polling thread does not mark a disabled slave connected again.
     */
    public Boolean SendCommand_WaitUntilDone(byte[] cmd) throws InterruptedException    
    {
        Boolean CMD_Found = false;
        Boolean CMD_Timeout;
        GUI.Response_SM Status = GUI.Response_SM.SM_BUSY;
        int RXretries = 0;
        GUI.CommInterface Comm = GUI.MyCommSM;
        Boolean done = false;

        // Keeps retrying until no other command is pending. Comm.WaitCmd is read and written only
        // while holding the mutex.
        do
        {
            try
            {
                Comm.mutex.acquire();   
                if (!Comm.WaitCmd)                                  // Only if waitCMD is false because we want only one command to be sent at a time
                {
                    SendCommand(cmd);
                    Comm.WaitCmd = true;
                    // The flags are reset here so a result left over from an earlier command
                    // cannot end this wait.
                    this.command_found = false;
                    this.command_timeout = false;
                    // ProcessResponse compares incoming replies with this value.
                    Comm.TX_Cmd = cmd[2];                           // Register the command just sent
                    done = true;
                    GUI.Icon_Status.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png"))); // NOI18N
                }                        
            } 
            finally
            {
                Comm.mutex.release();
            }
        } while (!done);
        
        // Each call creates its own single-thread timer. shutdownNow below cancels it if the reply
        // came first.
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.schedule
                (  // This is a timer to timeout the command execution time if no proper response to the command is not received in time.
                    new Callable<String>()
                    {
					@Override
					public String call() throws Exception 
                    {
                        synchronized(stick_WaitCommand)
                        {
                            command_timeout = true;
                            stick_WaitCommand.notify();                            
                        }    
                        return "Called!";
					}
				}
			,500, TimeUnit.MILLISECONDS);        
 
        // The loop re-reads the flags under the mutex, because a wake-up alone does not say which
        // event caused it.
        do
        {
            synchronized(stick_WaitCommand)                                                                         // Now we wait for the command to be found or be timed/error out
            {
            	stick_WaitCommand.wait();
            }    

            try
            {
                Comm.mutex.acquire();
                CMD_Found = command_found;
                CMD_Timeout = command_timeout;
                Status = Comm.SM;
            } 
            finally
            {
            	Comm.mutex.release();
            }
        } while (CMD_Found!=true && CMD_Timeout!=true && Status!=GUI.Response_SM.SM_ERROR);

        scheduledExecutorService.shutdownNow();
        try 
        {
            Comm.mutex.acquire();
            // This is cleared on every outcome, including timeout and error, so later commands are
            // not blocked.
            Comm.WaitCmd = false;                                           // Ok, ready for sending other commands
        } finally
        {
            Comm.mutex.release();
        }
        
        // The status icon turns green only on success. Otherwise the red set at send time stays.
        if(CMD_Found == true)
            GUI.Icon_Status.setIcon(new ImageIcon(getClass().getResource("/Resources/green.png"))); // NOI18N
        
        return(CMD_Found && is_enabled);
    }        
}
