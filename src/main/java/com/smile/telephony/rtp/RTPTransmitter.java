/*
 * Paces outgoing RTP audio on a background thread. start() works out the packet size, the interval
 * and the timestamp step from the codec and the clamped frames per packet, then launches run() if
 * no thread is working yet. run() wakes once per interval, advances the timestamp and sends
 * whatever rtp.readBuffer supplies behind a 12-byte header. sendDigit() loads a 16-byte DTMF event
 * frame and sets dtmfDuration. While the thread runs, run() sends that frame in place of audio;
 * otherwise sendDTMF() sends it on the caller's thread. stop() only pauses sending, and close()
 * ends the loop.
 */
package com.smile.telephony.rtp;

import com.smile.telephony.AudioCodec;

import java.util.HashMap;

import smile.util.ResourceStore;
import smile.util.Utils;

public class RTPTransmitter implements Runnable
{
 //====================================================================================
  private int ssrc;
  private int payloadType;
  private int payloadSize;

  /**
   * Timestamp units added per packet, and the matching wall-clock milliseconds between packets.
   */
  private int tstampInc;
  private int millisInc;

  private int timestamp;
  private int seqNumber;
 
  /**
   * Reused for every event: a 12-byte header plus event code, volume with end flag, and a 16-bit
   * duration.
   */
  private RTPPacket dtmfFrame;

  /**
   * transmit gates audio sending; running ends the loop; inwork marks that a sender thread was
   * started and has not yet exited.
   */
  private boolean transmit;
  private boolean running;
  private boolean inwork;
  private RTP rtp;

 //====================================================================================
 public RTPTransmitter(RTP rtp)
 {
  transmit = false;
  inwork = false;
  this.rtp = rtp;
  dtmfFrame = new RTPPacket( 16 );
  // Only the low 16 bits are written into packets, so later increments wrap naturally.
  seqNumber = Utils.intRandom(0x7FFF);
  // -1 matches no codec, so the first start() always picks a fresh SSRC and timestamp.
  payloadType = -1;
  running = true;
 }
 //====================================================================================
 /** Close transmitter
 */ 
 public void close()
 {
  running = false;
 }

 //====================================================================================
 /** Stop transmitting
 */ 
 public void stop()
 {
  // The thread keeps ticking and advancing the timestamp; only packets stop.
  transmit = false;
  ResourceStore.toLog("STOP Transmitter-"+hashCode());
 }

 //====================================================================================
 /** Return payload type of RTP stream
	@return payload type of RTP stream
 */ 
 public int getPayloadType() { return payloadType; }

 //====================================================================================
 /** Is transmit stream now
 */ 
 public boolean isTransmit() { return transmit; }

 //====================================================================================
 private long lastTick = 0;
 //====================================================================================
 /** Run transmitter
 */ 
 public void run()
 {
  ResourceStore.toLog("Run Transmitter-"+hashCode()+" seqNumber="+seqNumber+" timestamp="+timestamp
    +" payloadType="+payloadType+" payloadSize="+payloadSize+" millisInc="+millisInc);
  try {
   boolean marker = true;
   int dumbCount = 0;
   int dumbPack  = 100;
   // Ticks follow an absolute schedule: adding millisInc to lastTick keeps send delays from piling
   // up, and a late tick (wtm <= 0) runs at once.
   lastTick = System.currentTimeMillis();
   for( long timst=0, wtm=0;;)
   {
    if( !running ) break;
    lastTick += millisInc;
    wtm = lastTick - System.currentTimeMillis();
    if(wtm>0) synchronized(this){ wait(wtm); }
    timestamp += tstampInc;
    // Idle ticks stop here, so neither the buffer read nor the sequence number change.
    if( !transmit && dtmfDuration == 0 ) continue;
    
    RTPPacket packet = new RTPPacket(512);
    packet.setVersion( RTP.VERSION );
    packet.setSyncSource( ssrc );
    packet.setPayloadType( payloadType );
    
    // The read also happens on DTMF ticks, and that audio is dropped.
    int len = rtp.readBuffer( packet.getBuffer(), 12, payloadSize );
    if( dtmfDuration > 0 ) //-------------- DTMF event packet --------------------
    {
     // timst of 0 marks an event's first packet, whose start timestamp is kept for all its
     // packets.
     if( timst==0 )
     {
      timst = timestamp;
      dtmfFrame.setTimestamp(timestamp);
     }
     else
     {
      // Elapsed event time in timestamp units; with tstampInc 160, the second and third ticks give
      // 160 and 320.
      long idx = timestamp - timst;
      // Once elapsed time reaches dtmfDuration, the end bit 0x80 is set and dtmfDuration is
      // cleared, so the next tick returns to audio.
      if( idx >= dtmfDuration ) 
      {
       timst = 0;
       dtmfFrame.setByte(1, (byte)(dtmfFrame.getByte(1) | 0x80) );
       dtmfDuration = 0;
      }
      dtmfFrame.setByte(2,(byte)(idx>>8));
      dtmfFrame.setByte(3,(byte)(idx));
     }

     dtmfFrame.setMarker( marker );
     if( timst != 0 ) dtmfFrame.setTimestamp( (int)timst );
     dtmfFrame.setSequenceNumber( seqNumber & 0xFFFF );
     rtp.sendRTPPacket( dtmfFrame.getBuffer(), 16 );
    } //------------------------------------------------------------------
    else
    { //------------------------------------------------------------------
     // -1 skips the tick without using a sequence number or clearing the marker.
     if(len==-1) continue;
     else if(len == 0)
     {
      dumbCount++;
      // After 100 empty reads in a row, a keep-alive goes out with a rising counter; at 20 ms per
      // tick that is every 2 s.
      if( dumbCount >= 100 )
      {
       rtp.sendDumb( dumbPack++ );
       dumbCount = 0;
      }
      // At a talkspurt start nothing is sent while there is no data.
      if( marker ) continue;
      // This extra wait is outside the lastTick schedule, so the following ticks run early to
      // catch up.
      synchronized(this){  wait( millisInc ); }
      len = rtp.readBuffer(packet.getBuffer(), 12, payloadSize);
      if( len == 0 )
      {
       // no data, next packet starts a new talkspurt
       marker = true;
       continue;
      }
     }
     packet.setMarker( marker );
     packet.setTimestamp( timestamp );
     packet.setSequenceNumber( seqNumber & 0xFFFF );
     rtp.sendRTPPacket( packet.getBuffer(), len+12 );
     dumbCount = 0;
    }
    // Reached only after a packet, audio or DTMF, has been sent.
    seqNumber++;
    marker = false;
   }
  }
  catch(Exception e)
  {
   ResourceStore.error("RTPTransmitter",e);
  }
  // Cleared so that a later start() launches a new thread.
  inwork = false;
  transmit = false;
  ResourceStore.toLog("End Transmitter-"+hashCode()+" seqNumber="+seqNumber+" timestamp="
    +timestamp+" lastTick="+lastTick+" running="+running);
 }
//====================================================================================
 /** Start transmitter
	@param ac audio codec of stream
	@param framePerPacket frames per packet, limited by minptime and maxptime
	@param prms stream parameters
 */
 public void start( AudioCodec ac, int framePerPacket, HashMap prms )
 {
  ResourceStore.toLog(" START TRANSMITTER inwork="+inwork+" prms="+prms+" codec="+ac);

  if( prms != null )
  {
   String ptim = (String)prms.get("minptime");
   if( ptim != null )
   {
    // minptime raises the frame count, e.g. 40 ms over 20 ms frames gives 2; a non-numeric value
    // throws NumberFormatException.
    int frmPerPack = Integer.parseInt(ptim) / ac.getFrameTime();
    if( framePerPacket < frmPerPack ) framePerPacket = frmPerPack;
   }
 
   // maxptime is applied second, so it wins if both limits conflict.
   ptim = (String)prms.get("maxptime");
   if( ptim != null )
   {
    int frmPerPack = Integer.parseInt(ptim) / ac.getFrameTime();
    if( framePerPacket > frmPerPack ) framePerPacket = frmPerPack;
   }
  }
 
  int oldpt = payloadType;
  payloadType = ac.getPayloadType();
  payloadSize = ac.getFrameSize() * framePerPacket;
  millisInc = ac.getFrameTime() * framePerPacket;
  // Example: 20 ms frames, 2 per packet, getClockRate() 8000, gives millisInc 40 and tstampInc 320.
  tstampInc = millisInc * ac.getClockRate() / 1000;
  // A new payload type starts a fresh SSRC and a random timestamp. The same type continues the
  // stream, adding the whole packet intervals since the last slot at the codec clock rate.
  if( oldpt != payloadType )
  {
   ssrc = Utils.intRandom();
   timestamp = Utils.intRandom(0xFFFF);
  }
  else
  {
   int elapsed = (int)(System.currentTimeMillis() - lastTick);
   // Floors the gap to whole packet intervals.
   elapsed = millisInc * (elapsed / millisInc);
   timestamp += (elapsed / millisInc) * tstampInc;
  }
  dtmfFrame.setVersion( RTP.VERSION );
  transmit = true;
  // Only one thread is started; a running thread uses the new parameters on its next tick.
  if( !inwork )
  {
   inwork = true;
   new Thread( this ).start();
  }
 }

 //====================================================================================
 private int dtmfDuration = 0;
 //====================================================================================
 public void sendDigit( char digit, int duration, int volume, int pause )
 {
  int event = 0;
  
  // The event code is the digit's index in RTP.RFC2833CHARSET.
  for(;event < RTP.RFC2833CHARSET.length && digit != RTP.RFC2833CHARSET[event]; event++);
  
  // An unknown digit returns at once, with no pause.
  if( event == RTP.RFC2833CHARSET.length ) return;

  dtmfFrame.setSyncSource( ssrc );
  dtmfFrame.setPayloadType( RTP.RFC2833 );
  dtmfFrame.setByte(0,(byte)(event));
  dtmfFrame.setByte(1,(byte)(volume));
  dtmfFrame.setByte(2,(byte)0);
  dtmfFrame.setByte(3,(byte)0);

  // Milliseconds become 8 kHz timestamp units, e.g. 100 ms gives 800.
  dtmfDuration  = duration * 8;
  // With no sender thread running, the caller's thread sends the event. Otherwise run() sends it, and the
  // caller also waits out the digit itself.
  if( !inwork )
   sendDTMF();
  else
   pause += duration; //if stream send, wait after send digit
  
  try { Thread.sleep( pause ); }
  catch(InterruptedException e){}
 }

 //====================================================================================
 private void sendDTMF()
 {
  if( lastTick != 0 )
  {
   // ms since the last slot times 8 advances the event's timestamp.
   timestamp += 8 * (int)( System.currentTimeMillis() - lastTick );
  } else timestamp = Utils.intRandom(0xFFFF);

  // Restarts the schedule from now.
  lastTick = System.currentTimeMillis();

  long timst=0;
  boolean marker = true;
  
  try
  {
   while( dtmfDuration > 0 ) //-------------- DTMF event packet --------------------
   {
    if( timst==0 )
    {
     timst = timestamp;
     dtmfFrame.setTimestamp(timestamp);
    }
    else
    {
     long idx = timestamp - timst;
     if( idx >= dtmfDuration ) 
     {
      timst = 0;
      dtmfFrame.setByte(1, (byte)(dtmfFrame.getByte(1) | 0x80) );
      dtmfDuration = 0;
     }
     dtmfFrame.setByte(2,(byte)(idx>>8));
     dtmfFrame.setByte(3,(byte)(idx));
    }

    dtmfFrame.setMarker( marker );
    if( timst != 0 ) dtmfFrame.setTimestamp( (int)timst );
    dtmfFrame.setSequenceNumber( seqNumber & 0xFFFF );
    rtp.sendRTPPacket( dtmfFrame.getBuffer(), 16 );
    // 30 ms per packet, and 240 units is 30 ms at 8 per ms. For 800 units the duration field reads
    // 240, 480, 720, then 960 with the end bit, so five packets in all.
    lastTick += 30;
    synchronized(this){  wait(30); }
    timestamp += 240;
    seqNumber++;
    marker = false;
   }
  } catch(Exception e)
  {
   e.printStackTrace();
  }
 }

 //====================================================================================
 private void toLog(String msg)
 {
  System.out.println( msg );
 }

 //====================================================================================
}
