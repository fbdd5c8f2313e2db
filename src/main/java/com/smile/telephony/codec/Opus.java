/*
 * Wraps one native Opus encoder or decoder per instance, chosen by the inout argument. It converts
 * between little-endian 16-bit PCM bytes and the short arrays the native calls take. The native
 * library is loaded in a static block, and the handle is kept in a long field. finalize() destroys
 * the handle with the call that matches how it was created. Decoding reuses per-instance buffers,
 * so the arrays returned by decode(byte[]) and decodePLC are overwritten by the next such call.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import java.util.Map;

import smile.util.ResourceStore;

/** 
 * Opus codec
 */

public class Opus extends AudioCodec {
	
	private long handle;
	private int direction;
	
	public static final int MAX_ENCODER_BYTES = 960;
	public static final int MAX_PACKET_BUFFER = 4000;
	public static final int MAX_PACKET_SAMPLES = 960 * 6;	
	
	public static native long encoder_create(int srcrate,int channels);
	public static native long decoder_create(int srcrate,int channels);
	public static native void encoder_destroy(long handle);
	public static native void decoder_destroy(long handle);
	public static native int encoder_set_bitrate(long handle,int bitrate);
	public static native int encoder_set_inband_fec(long handle,int value);
	public static native int encoder_set_complexity(long handle,int value);
	public static native int encoder_set_packet_loss_perc(long handle,int value);
	public static native int encoder_set_vbr(long handle,int value);
	public static native int encoder_set_vbr_constraint(long handle,int value);
	public static native int encoder_set_dtx(long handle,int value);
	public static native int encode(long handle,short[] pcm,int samples,byte[] out,int maxout);
	public static native int decode(long handle,byte[] data,int inlen,short[] pcm,int samples,int decode_fec);
	
	static{
		// A load failure is only printed, so the class still initialises.
		try{
			System.loadLibrary("opuscodec");
			ResourceStore.syslog("Init codec Opus");
		}catch(Throwable t){
			System.out.println(t);
		}
	}
	
	public static AudioCodec getCodec(int inout,AudioCodec codec){
		return new Opus(inout,codec);
	}
	
	public Opus(int inout,AudioCodec codec){
		super(codec);
		// The sample rate is fifty times the codec's frame size, so 320 gives 16000; both
		// directions are mono.
		int srcrate=codec.getFrameSize()*50;
		if(inout==1){
			handle=encoder_create(srcrate, 1);
			Map param=codec.getParameters();
			if(param!=null){
				String str=null;
				"1".equals(param.get("stereo"));
				// A maxaveragebitrate parameter is parsed as an integer and applied as the encoder
				// bitrate; a non-numeric value throws NumberFormatException.
				str=(String)param.get("maxaveragebitrate");
				if(str!=null){
					setMaxBitrate(Integer.parseInt(str));
				}
			}
		}else{
			handle=decoder_create(srcrate, 1);
		}
		direction=inout;
	}
	
	/**
	 * The frame size is clamped by checkFrameSize before the superclass converts it.
	 */
	public int getFrameSize(int value){
		return super.getFrameSize(checkFrameSize(value));
	}
	
	public int getFrameTime(int value) {
		return super.getFrameTime(checkFrameSize(value));
	}
	
	/*
	 * clamps the frame size to 2..6 and rounds odd values down to even
	 */
	private int checkFrameSize(int size){
		if(size<2) return 2;
		if(size>6) return 6;
		if((size&0x1)!=0){
			size=(size/2)*2;
		}
		return size;
	}
	
	public void setMaxBitrate(int rate){
		encoder_set_bitrate(handle,rate);
	}
	
	short[] pcmEncode=new short[MAX_PACKET_SAMPLES];
	
	public int encode(byte[] in, byte[] out){
		// The sample buffer is reallocated whenever the input length changes. An odd trailing byte
		// is ignored.
		if(pcmEncode.length!=in.length/2) pcmEncode=new short[in.length/2];
		for(int i=0,j=0;i<pcmEncode.length;j+=2){
			// The low byte is masked to unsigned and the sign-extended high byte is shifted, so
			// adding them yields the signed sample.
			pcmEncode[i++]=(short)((in[j]&0xff)+(in[j+1]<<8));
		}
		return encode(handle,pcmEncode,pcmEncode.length,out,out.length);
	}

	short[] pcmDecode0=new short[MAX_PACKET_SAMPLES];
	
	public int decode(byte[] in, byte[] out){
		// A negative native result is returned unchanged. Otherwise ret samples are written
		// little-endian and ret*2 is returned, so out must hold that many bytes.
		int ret=this.decode(this.handle, in, in.length, pcmDecode0, pcmDecode0.length, 0);
		if (ret < 0) return ret;
		for(int i=0,j=0;i<ret;i++){
			out[j++]=(byte)(pcmDecode0[i]&0xff);
			out[j++]=(byte)((pcmDecode0[i]>>8)&0xff);
		}
		return ret*2;
	}
	
	short[] pcmDecode1=new short[MAX_PACKET_SAMPLES];
	
	/**
	 * Returns the shared output array, or null on a negative result.
	 */
	public byte[] decode(byte[] in){
		int ret=this.decode(this.handle, in, in.length, pcmDecode1, pcmDecode1.length, 0);
		return pcm2bytes(pcmDecode1,ret);
	}

	public int getBufferDepth(){
		return 2;
	}
	
	short[] pcmPLC=new short[MAX_PACKET_SAMPLES];
	
	public byte[] decodePLC(int depth){
		// Passes no packet, with length 0, and asks for depth/8 samples; for example, a depth of
		// 160 gives 20 samples.
		int ret=this.decode(this.handle, null, 0, pcmPLC, depth/8, 0);
		return pcm2bytes(pcmPLC,ret);
	}
	
	byte[] output=new byte[1];
	
	private byte[] pcm2bytes(short[] pcm,int len){
		if(len<0) return null;
		// The array is reallocated only when the byte length changes; callers receive this same
		// array.
		if(output.length!=len*2){
			output=new byte[len*2];
		}
		for(int i=0,j=0;i<len;){
			output[j++]=(byte)(pcm[i]&0xff);
			output[j++]=(byte)((pcm[i]>>8)&0xff);
			i++;
		}
		return output;
	}

	@Override
	public void finalize(){
		if(direction==1){
			encoder_destroy(handle);
		}else{
			decoder_destroy(handle);
		}
	}
	
}
