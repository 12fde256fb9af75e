/*
 * Drives a sensor attached behind the shared serial link: public Read_* and Write_Config methods
 * send short command frames, and ProcessResponse decodes the matching replies into GUI fields and
 * gauges. Replies are picked by GUI.MyCommSM.RX_Cmd, and when the reply matches the last sent
 * TX_Cmd, a waiting sender is released by setting command_found and notifying stick_WaitCommand.
 * CommThread runs from construction onward: while enabled, it reads device ID, manufacturer ID and
 * configuration in that order to connect, then polls the device ID every two seconds to detect
 * loss. Disable clears the enabled and connected flags, which sends the thread back to waiting on
 * stick.
 */
package MiraZo;

import javax.swing.ImageIcon;

public class TMP006_Comm extends Slave_Comm {
	
	CommThread commthread = new CommThread();
	/**
	 * Static, so the last ambient reading persists between replies and is what the voltage reply
	 * uses to compute object temperature.
	 */
	private static double Current_TMP006_AmbTemp_C = 0;
	private static double Current_TMP006_Voltage_nV = 0;
	private static double Current_TMP006_ObjTemp = 0;
	/****CONSTANT DECLARATIONS ****/
	private static final char READ_TMP006_VOLTAGE = 'v';
	private static final char READ_TMP006_AMBIENTTEMP = 't';
	private static final char READ_TMP006_MANUF_ID = 'm';
	private static final char READ_TMP006_DEVICE_ID = 'd';
	private static final char READ_TMP006_CONFIG  = 'c';
	private static final char WRITE_TMP006_CONFIG  = 'C';
	public static final char RESPONSE_TMP006_V = 0x03;
	public static final char RESPONSE_TMP006_T = 0x04;	
	public static final char RESPONSE_TMP006_CONFIG = 0x05;	
	public static final char RESPONSE_TMP006_MANID = 0x06;	
	public static final char RESPONSE_TMP006_DEVID = 0x07;	
	
	/**
	 * The polling thread starts at once, but it does nothing until is_enabled becomes true.
	 */
	public TMP006_Comm()
	{	
	    this.commthread.start();
	}

	/**
	 * Clearing both flags makes the thread block at the top of its next loop, and forces a full
	 * reconnect sequence when the device is enabled again.
	 */
	@Override
	public synchronized void Disable()
	{
		is_enabled = false;
		is_connected = false;
		GUI.Disable_TMP006_GUIComponents();
		GUI.Icon_TMP006.setIcon(new ImageIcon(this.getClass().getResource("/Resources/red.png")));
	}

	/**
	 * Always returns true; failure is signalled only through Comm.SM. If the payload is null,
	 * Comm.SM is left unchanged.
	 */
	@Override
	public Boolean ProcessResponse()
	{
		String CmdResp;
		byte _CmdRespByte[];
		double a1,a2,b0,b1,b2,c2;
		double Tref,S0,Tdie,Vobj,S,Vos,FVobj;
		GUI.CommInterface Comm = GUI.MyCommSM; 
		
		switch(Comm.RX_Cmd)
		{
		case RESPONSE_TMP006_DEVID:
			CmdResp = Get_ResponseAsString();
			if(CmdResp != null)
			{
				GUI.Text_TMP006_DEVICEID.setText(CmdResp);
				// A waiter is released only when this reply answers the command that was actually
				// sent, so unsolicited replies just update the display.
				if(Comm.TX_Cmd == READ_TMP006_DEVICE_ID)
				{
					synchronized (stick_WaitCommand)
					{
						command_found = true;
						stick_WaitCommand.notify();
					}
				}
				Comm.SM = GUI.Response_SM.SM_DONE;
			}
			break;
		case RESPONSE_TMP006_MANID:
			CmdResp = Get_ResponseAsString();
			if(CmdResp != null)
			{
				GUI.Text_TMP006_MANUFID.setText(CmdResp);
				if(Comm.TX_Cmd == READ_TMP006_MANUF_ID)
				{
					synchronized (stick_WaitCommand)
					{
						command_found = true;
						stick_WaitCommand.notify();
					}
				}
				Comm.SM = GUI.Response_SM.SM_DONE;
			}
			break;
		case RESPONSE_TMP006_V:
			CmdResp = Get_ResponseAsString();
			_CmdRespByte = Get_ResponseAsArray();
			if(CmdResp != null)
			{
				GUI.Text_TMP006_VHex.setText(CmdResp);
				if(Comm.TX_Cmd == READ_TMP006_VOLTAGE)
				{
					synchronized (stick_WaitCommand)
					{
						command_found = true;
						stick_WaitCommand.notify();
					}
				}
				
				// Low byte first, and the high byte is sign-extended, giving a signed 16-bit
				// count; e.g. bytes 0x10,0x00 give 16, and 16 × 156.25 = 2500 nV, shown as
				// "2.50uV".
				Current_TMP006_Voltage_nV = (_CmdRespByte[0] & 0xFF)+(_CmdRespByte[1]<<8);
				Current_TMP006_Voltage_nV *= 156.25;

				if(Math.abs(Current_TMP006_Voltage_nV)>1e6)
					GUI.Text_TMP006_Volt.setText(String.format("%.2fmV",Current_TMP006_Voltage_nV/1e6));
				else if(Math.abs(Current_TMP006_Voltage_nV)>1e3)
					GUI.Text_TMP006_Volt.setText(String.format("%.2fuV",Current_TMP006_Voltage_nV/1e3));
				else
					GUI.Text_TMP006_Volt.setText(String.format("%.2fnV",Current_TMP006_Voltage_nV));		
				// Compute the object temperature
				if(Current_TMP006_AmbTemp_C!=0)
				{
					a1 = 1.75e-3;
					a2 =   -1.677e-5;
					b0 = -2.94e-5;
					b1 =-5.7e-7;
					b2 = 4.63e-9;
					c2 = 13.4;
					Tref = 298.15;
					S0 = 6e-14;
					// Works in kelvin and volts: Tdie is the ambient converted to kelvin, and Vobj
					// is the voltage in volts.
					Tdie = Current_TMP006_AmbTemp_C + 273.15;
					Vobj = Current_TMP006_Voltage_nV*1e-9;		
					
					// Sensitivity S and offset Vos are quadratics in the die temperature's
					// distance from Tref; at Tdie = Tref they reduce to S0 and b0.
					S = S0*(1+a1*(Tdie - Tref)+a2*Math.pow(Tdie - Tref, 2));
					Vos = b0 + b1*(Tdie - Tref) + b2*Math.pow(Tdie - Tref, 2);
					FVobj = (Vobj - Vos) + c2*Math.pow(Vobj - Vos, 2);
					// Object temperature is the fourth root of Tdie⁴ plus the corrected voltage
					// divided by sensitivity, then converted back to °C.
					Current_TMP006_ObjTemp = Math.pow(Math.pow(Tdie, 4)+(FVobj/S),0.25);		
					Current_TMP006_ObjTemp -= 273.15;		
					
					GUI.ObjectTherm.Data.setValue(Current_TMP006_ObjTemp);
				}
				Comm.SM = GUI.Response_SM.SM_DONE;
			}
			break;
		case RESPONSE_TMP006_T:	
			CmdResp = Get_ResponseAsString();
			_CmdRespByte = Get_ResponseAsArray();
			if(CmdResp != null && _CmdRespByte != null)
			{
				GUI.Text_TMP006_THex.setText(CmdResp);
				if(Comm.TX_Cmd == READ_TMP006_AMBIENTTEMP)
				{
					synchronized (stick_WaitCommand)
					{
						command_found = true;
						stick_WaitCommand.notify();
					}
				}
				
				// The 16-bit value is shifted right by two before scaling; e.g. bytes 0x80,0x0C
				// give 3200, 3200 >> 2 = 800, and 800 / 32 = 25.0 °C.
				Current_TMP006_AmbTemp_C = ((_CmdRespByte[0] & 0xFF)+(_CmdRespByte[1]<<8)) >> 2;
				Current_TMP006_AmbTemp_C /= 32.0;

				GUI.Text_TMP006_TC.setText(String.format("%.1f°C",Current_TMP006_AmbTemp_C));
				
				GUI.AmbientTherm.Data.setValue(Current_TMP006_AmbTemp_C);
				
				Comm.SM = GUI.Response_SM.SM_DONE;
			}
			break;
		case RESPONSE_TMP006_CONFIG:
			_CmdRespByte = Get_ResponseAsArray();
			if(_CmdRespByte != null)
			{
				// Bits 1 to 3 of the second byte give the conversion-rate index; e.g. 0x75 gives
				// 2. Values above 4 have no combo entry and mark the reply as an error. The break
				// leaves the switch, not the method.
				if ((_CmdRespByte[1]&0x0E)>>1 > 4)
				{
					Comm.SM = GUI.Response_SM.SM_ERROR;
					break;
				}
				GUI.jComboBox_TMP006_ConvRate.setSelectedIndex((_CmdRespByte[1]&0x0E)>>1);
				
				// The mode bits must be either all clear or all set; any mixed pattern is rejected
				// as an error.
				if((_CmdRespByte[1]&0x70)!=0x00 && (_CmdRespByte[1]&0x70)!= 0x70)
				{
					Comm.SM = GUI.Response_SM.SM_ERROR;
					break;					
				}
				
				if((_CmdRespByte[1]&0x70)==0x00)
					GUI.jComboBox_TMP006_MOD.setSelectedIndex(0);
				else 
					GUI.jComboBox_TMP006_MOD.setSelectedIndex(1);
				
				if((_CmdRespByte[1]&0x01)==0x00)
					GUI.jCheckBox_TMP006_DRDY.setSelected(false);
				else 
					GUI.jCheckBox_TMP006_DRDY.setSelected(true);
				
				if(Comm.TX_Cmd == READ_TMP006_CONFIG)
				{
					synchronized (stick_WaitCommand)
					{
						command_found = true;
						stick_WaitCommand.notify();
					}
				}
				Comm.SM = GUI.Response_SM.SM_DONE;
			}
			break;
		default:
			break;
		}	
		
		return true;
	}

	/**
	 * Builds the second configuration byte as the exact inverse of the decoding in
	 * ProcessResponse; e.g. mode index 1, rate 2 and DRDY checked give 0x70|0x04|0x01 = 0x75. The
	 * first byte is always 0.
	 */
	public void Change_Config()
	{
		byte data[] = {0,0};
		
		if(GUI.jComboBox_TMP006_MOD.getSelectedIndex() == 1)
			data[1] |= 0x70;
		
		data[1] |= (GUI.jComboBox_TMP006_ConvRate.getSelectedIndex()<<1);
		
		if(GUI.jCheckBox_TMP006_DRDY.isSelected())
			data[1] |= 0x01;
		
		Write_Config(data);
	}
	
	public void Read_AmbientTemp()
	{
		// Every read frame is the 0x80 header, a length of 1 and the single command character;
		// Write_Config uses a length of 3 to carry two data bytes.
		byte command[] = {(byte)0x80, 1, READ_TMP006_AMBIENTTEMP};
		SendCommand(command);			
	}
	public void Read_Voltage()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_VOLTAGE};
		SendCommand(command);			
	}
	public void Read_ManufID()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_MANUF_ID};
		SendCommand(command);			
	}
	/**
	 * Used by the thread's connect sequence; an interrupt is reported as failure and the interrupt
	 * flag is restored, so the thread's next sleep or wait throws and ends its loop.
	 */
	public Boolean Read_ManufID_WaitUntilDone()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_MANUF_ID};
		try {
			return SendCommand_WaitUntilDone(command);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return false;
	}
	public void Read_DeviceID()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_DEVICE_ID};
		SendCommand(command);			
	}
	public Boolean Read_DeviceID_WaitUntilDone()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_DEVICE_ID};
		try {
			return SendCommand_WaitUntilDone(command);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return false;
	}		
	public void Read_Config()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_CONFIG};
		SendCommand(command);			
	}
	public Boolean Read_Config_WaitUntilDone()
	{
		byte command[] = {(byte)0x80, 1, READ_TMP006_CONFIG};
		try {
			return SendCommand_WaitUntilDone(command);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return false;
	}
	
	public void Write_Config(byte _data[])
	{
		byte command[] = {(byte)0x80, 3, WRITE_TMP006_CONFIG, _data[0], _data[1]};
		SendCommand(command);			
	}
	
	/* This thread is required to automatically update the GUI and
	 * to ensure all send commands are correctly received 
	 * */
	public class CommThread extends Thread{

	    public void run(){
	        try{
	        	while(true)	
	        	{
	        		// While disabled, the thread blocks on stick until it is notified, and the
	        		// outer loop then re-checks the flags. The flag is read again under the lock,
	        		// so an Enable that comes before the wait is not lost.
	        		if(is_enabled == false)
	        		{
	        			synchronized (stick) {
	        				if(is_enabled == false)
								stick.wait();
						}
	        		}
	        		else if(is_enabled)
	        		{
	        			if(is_connected == false)
	        			{
	        				// Set before the ID checks, so each failure branch below must reset it
	        				// to false to retry on the next loop.
	        				is_connected = true;
	        				
	        	    		// Each read runs only if the previous one succeeded; the first failure
	        	    		// shows the red icon and disables the controls.
	        	    		if(Read_DeviceID_WaitUntilDone())
	        	    		{
	        	    			if(Read_ManufID_WaitUntilDone())
	        	    			{
	        	    				if(Read_Config_WaitUntilDone())
	        	    				{
	        	    					GUI.Enable_TMP006_GUIComponents();
	        	    					is_connected = true;
										GUI.Icon_TMP006.setIcon(new ImageIcon(getClass().getResource("/Resources/green.png")));
	        	    				}
	        	    				else
	        	    				{
	        		    				GUI.Disable_TMP006_GUIComponents();
										GUI.Icon_TMP006.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png")));
	        		    				is_connected = false;
	        	    				}
	        	    			}
	        	    			else
	        	    			{
	        		    			GUI.Disable_TMP006_GUIComponents();
									GUI.Icon_TMP006.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png")));
	        		    			is_connected = false;
	        	    			}		
	        	    		}
	        	    		else
	        	    		{
	        	    			GUI.Disable_TMP006_GUIComponents();
	        	    			GUI.Icon_TMP006.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png")));
	        	    			is_connected = false;
	        	    		}
	        		    	// A short pause before the next connect or poll attempt.
	        		    	sleep(500);	
	        			}
	        			else if(is_connected)	
	        			{
		        			// Once connected, a device ID read serves as a heartbeat; a failed
		        			// read drops back to the full connect sequence on the next loop.
		        			if(Read_DeviceID_WaitUntilDone())
		        			{
		        				is_connected = true;
		        				GUI.Enable_TMP006_GUIComponents();
								GUI.Icon_TMP006.setIcon(new ImageIcon(getClass().getResource("/Resources/green.png")));
		        			}
		        			else
		        			{
		        				GUI.Disable_TMP006_GUIComponents();
								GUI.Icon_TMP006.setIcon(new ImageIcon(getClass().getResource("/Resources/red.png")));
		        				is_connected = false;	
		        			}
		        			sleep(2000);
	        			}
	        		}
	        	}
	        }
	        catch(InterruptedException v){
	                // An interrupt from sleep or wait ends the loop and with it the thread,
	                // leaving no polling until a new instance is created.
	                v.printStackTrace();
	        }
	    } 
	} 
}
