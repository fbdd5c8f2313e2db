/*
 * Detects DTMF key presses in an audio stream and reports them to a DTMFListener. Callers pass
 * encoded audio to check(); the converter stream decodes it to 16-bit linear PCM and writes that
 * back into write(byte[],int,int). Each sample feeds sixteen Goertzel filters at 8000 Hz: the four
 * row tones, the four column tones, and the second harmonic of each. After each block, the filter
 * energies are classified as one key or '_' (no key). The result passes through a three-entry
 * smoothing history and is then counted in runs before a key is reported.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.DTMFListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/** 
 *  DTMF decoder based on Goertzel filters
 */
public class DTMFDecoder extends OutputStream {

	/**
	 * Keypad characters indexed as row*4+col, so row 1 and column 2 give index 6, which is '6'.
	 */
	private String keys = "123A456B789C*0#D";
	private char key;
	private char last_key;
	private char prev_key;
	private int reset_banks;
	/**
	 * Holds the three most recent block results, starting as three "_" strings that read as '_'
	 * when they leave. The oldest entry leaves as the decided key, so decisions lag the filters by
	 * three blocks.
	 */
	private Vector hist;
	/**
	 * Counts consecutive decided keys equal to the previous one; it is zero on the first block of
	 * a new value.
	 */
	private int seq;
	
	/**
	 * Integer arithmetic gives 136 samples, which is 17 ms at 8000 Hz.
	 */
	private final int	block_size		= 8000*17/1000;
	private final double	thr_twist_std	= 2.6;
	private final double	thr_twist_rev	= 6.4;
	private final double	thr_toOtherTones	= 9.0f;
	private final double	thr_toOtherDialTones	= 5.0f;
	/**
	 * A '_' run sets last_key when seq reaches 4, which takes five equal blocks.
	 */
	private final int	time_pause	= 4;
	private final int	time_tone	= 3;
	
	private AudioConverter converter;
	private ConvertedOutputStream cstream;
	private DTMFListener listener;
	private goertzel_filter[] row_banks;
	private goertzel_filter[] row_banks_2f;
	private goertzel_filter[] column_banks;
	private goertzel_filter[] column_banks_2f;
	
	public DTMFDecoder(AudioCodec ain,DTMFListener listener) throws IOException {
		super();
		key = 0;
		last_key = 0;
		prev_key = 0;
		reset_banks = 0;
		hist = new Vector();
		seq = 0;
		
		converter = new AudioConverter();
		AudioCodec[] inputCodecs=new AudioCodec[1];
		inputCodecs[0]=ain;
		// The converter writes decoded PCM into this object; a null stream means the codec cannot
		// be decoded, and construction fails.
		cstream= converter.getOutputStream(this,AudioCodec.PCM16LINEAR,inputCodecs);
		if(cstream==null) throw new IOException(ain.toString()+" decoder not available");
		this.listener=listener;
		
		row_banks		= new goertzel_filter[4];
		row_banks[0]	= new goertzel_filter(697, 8000, block_size);
		row_banks[1]	= new goertzel_filter(770, 8000, block_size);
		row_banks[2]	= new goertzel_filter(852, 8000, block_size);
		row_banks[3]	= new goertzel_filter(941, 8000, block_size);
		
		row_banks_2f		= new goertzel_filter[4];
		row_banks_2f[0]	= new goertzel_filter(1394, 8000, block_size);
		row_banks_2f[1]	= new goertzel_filter(1540, 8000, block_size);
		row_banks_2f[2]	= new goertzel_filter(1704, 8000, block_size);
		row_banks_2f[3]	= new goertzel_filter(1882, 8000, block_size);
		
		column_banks		= new goertzel_filter[4];
		column_banks[0]	= new goertzel_filter(1209, 8000, block_size);
		column_banks[1]	= new goertzel_filter(1336, 8000, block_size);
		column_banks[2]	= new goertzel_filter(1477, 8000, block_size);
		column_banks[3]	= new goertzel_filter(1633, 8000, block_size);

		column_banks_2f		= new goertzel_filter[4];
		column_banks_2f[0]	= new goertzel_filter(2418, 8000, block_size);
		column_banks_2f[1]	= new goertzel_filter(2672, 8000, block_size);
		column_banks_2f[2]	= new goertzel_filter(2954, 8000, block_size);
		column_banks_2f[3]	= new goertzel_filter(3266, 8000, block_size);
		
		for(int i=0;i<3;i++) hist.add("_");
		
	}
	
	public void close() throws IOException {
		cstream.release();
	}
	
	/**
	 * A single byte cannot form a 16-bit sample, so it is dropped.
	 */
	public void write(int b) throws IOException {
	}

	/**
	 * Clears filter energies and run state but leaves the smoothing history in place.
	 */
	public void reset()
	{
		for(goertzel_filter g : row_banks)
			g.reset();
		
		for(goertzel_filter g : column_banks)
			g.reset();
		
		for(goertzel_filter g : row_banks_2f)
			g.reset();
		
		for(goertzel_filter g : column_banks_2f)
			g.reset();
		
		last_key = 0;
		prev_key = 0;
		key = 0;
		reset_banks = 0;
		seq = 1;
	}
	
	public void check(byte[] buf,int offset,int length) throws IOException {
		cstream.write(buf,offset,length);
	}
	
	public void write(byte[] buf, int offset, int length) throws IOException {
		int size=length/2;
		float [] fbuf=new float[size];
		for(int i=0;i<size;i++){
			// Each sample is two bytes, low byte first, and the short cast sign-extends. An odd
			// trailing byte is ignored.
			fbuf[i]=(float)(short)(((buf[offset++]&0xff)|(buf[offset++]<<8)&0xff00));
		}
		
		for(int i=0;i<fbuf.length;i++){
			float input	= fbuf[i];
			for(goertzel_filter g : row_banks)
				g.ProcessSample(input);
			
			for(goertzel_filter g : column_banks)
				g.ProcessSample(input);

			for(goertzel_filter g : row_banks_2f)
				g.ProcessSample(input);
			
			for(goertzel_filter g : column_banks_2f)
				g.ProcessSample(input);
			
			// The increment is postfix, so the test passes when the old count is 137. Each
			// decision therefore covers 138 samples.
			if (reset_banks++ > block_size)
			{
				reset_banks = 0;
				
				float[] r = new float[row_banks.length];
				for(int j = 0; j < row_banks.length; j++)
					r[j] = row_banks[j].getMagnitudeSquared();
				int row = level_decode(r);
				
				float[] c = new float[column_banks.length];
				for(int j = 0; j < column_banks.length; j++)
					c[j] = column_banks[j].getMagnitudeSquared();
				int col = level_decode(c);
				
				// Short-circuit || keeps a row or col of 4 from indexing the arrays. Otherwise the
				// block is rejected when row energy exceeds column energy by more than 2.6 times,
				// column exceeds row by more than 6.4 times, or either fundamental is under 9
				// times its second harmonic.
				if((row == 4 || col == 4) || 
					row_banks[row].getMagnitudeSquared() / column_banks[col].getMagnitudeSquared() > thr_twist_std || 
					column_banks[col].getMagnitudeSquared() / row_banks[row].getMagnitudeSquared() > thr_twist_rev ||
					row_banks[row].getMagnitudeSquared() / row_banks_2f[row].getMagnitudeSquared() < thr_toOtherTones ||
					column_banks[col].getMagnitudeSquared() / column_banks_2f[col].getMagnitudeSquared() < thr_toOtherTones) 
				{
					key = '_';
				}else{
					key = keys.charAt(row*4 + col);
				}
	
				for(goertzel_filter g : row_banks)
					g.reset();
				
				for(goertzel_filter g : column_banks)
					g.reset();
				
				for(goertzel_filter g : row_banks_2f)
					g.reset();
				
				for(goertzel_filter g : column_banks_2f)
					g.reset();

				// smooth single-block glitches using the last three results
				Object oldest = hist.remove(0);
				hist.add(key);
				// An A-B-A pattern turns the middle entry into A, so a lone differing block is
				// overwritten before it becomes the oldest entry.
				if((hist.elementAt(0) == hist.elementAt(2)) && (hist.elementAt(1) != hist.elementAt(2))){
					hist.setElementAt(hist.elementAt(2),1);
				}
				key =  oldest.toString().charAt(0);
				
				if(prev_key == key)seq++;else seq=0;
				
				if(this.key == '_')
				{
					if (seq == time_pause)
						last_key = key;
				}
				else
				{
					// After four equal key blocks, the key is reported if it differs from
					// last_key; prev_key equals key here because seq is above zero. Setting
					// last_key suppresses repeats until a five-block pause or a different key.
					if (seq == time_tone)
					{
						if (last_key != key){
							listener.digitReceived(prev_key);
						}
						last_key = key;
					}
				}
				prev_key = key;
			}
		}
	}
	
	/**
	 * Returns the index of the strongest value, or values.length when all values are zero or the
	 * strongest is under 5 times the mean of the others. For {10,1,1,1} the ratio is 10, giving
	 * index 0; for {6,2,2,2} the ratio is 3, giving 4. If the others are all zero, the ratio is
	 * infinite and the maximum wins.
	 */
	private int level_decode(float[] values)
	{
		float max	= 0;
		float avg	= 0;

		int index	= 0;
		for(float v : values)
		{
			max	= Math.max(v, max);
			avg	+= v;
		}
		
		if (max == 0 || max / ((avg - max) / (values.length - 1)) < thr_toOtherDialTones)
		{
			return values.length;
		}
		else
		{
			for(index = 0; index < values.length; index++)
			{
				if (max == values[index])
					break;
			}
		}
		return index;
	}
}
