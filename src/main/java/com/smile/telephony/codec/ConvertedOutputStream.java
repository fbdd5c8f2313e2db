package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An converter output stream
 */
public class ConvertedOutputStream extends OutputStream
{
	private OutputStream ostream;
	private AudioCodec decoder;
	private AudioCodec encoder;
	
	//Buffer length
	private int delength;
	private int ldlength;
	private int lelength;
	private int enlength;
	
	//Buffers
	private byte[] de;
	private byte[] ld;
	private byte[] le;
	private byte[] en;

	//Offsets
	private int byteIn = 0;
	private int byteOut = 0;
	private int lastWrite = 0;
	private int leOff = 0;

	/**
	 * Used only by the G.711-to-Linear16 path; each input byte becomes a 16-bit sample, so one
	 * write fits at most 512 bytes.
	 */
	private byte [] output // Pred-creating output buffer
	 = new byte[1024];
	
	/**
	 * Constructor
	 * @param ostream - original stream
	 * @param src - codec of readed data
	 * @param dest - codec of requested data
	 */
	public ConvertedOutputStream( OutputStream ostream, AudioCodec src, AudioCodec dest)
	{
		//Store value
		this.ostream = ostream;
		this.decoder = src;
		this.encoder = dest;
		
		//Calculate buffers lengths
		delength = decoder.getFrameSize()*decoder.getBufferDepth();				//Source input Size
		// 16 Linear16 bytes per unit of frame time, e.g. 20 * 16 * 1 = 320 bytes.
		ldlength = 16*decoder.getFrameTime()*decoder.getBufferDepth();				//Linear16 size
		lelength = 16*encoder.getFrameTime()*encoder.getBufferDepth();				//Linear16 output size
		enlength = encoder.getFrameSize()*encoder.getBufferDepth();					//Output size
		
		// Allocate
		de = new byte[delength];
		ld = new byte[ldlength];
		le = new byte[lelength];
		en = new byte[enlength];
	}
	
	/**
	 * Get Encoder
	 * @return codec used for encoding
	 */
	public AudioCodec getEncoder()
	{
		return encoder;
	}
	
	/**
	 * Get Decoder
	 * @return codec used for decoding
	 */
	public AudioCodec getDecoder()
	{
		return decoder;
	}
	
	/**
	 * Single bytes are discarded and never reach the codecs.
	 */
	@Override
	public void write(int b) 
	{
	}

	@Override
	public void write(byte[] buf) throws IOException
	{
		//Proxy
		write(buf,0,buf.length);
	}

	/**
	 * Opus input: a null buf asks for concealment sized by len; decoded audio fills le, which is
	 * encoded and written each time it is full, and lastWrite carries the remainder. Other codecs
	 * collect bytes in de; byteIn counts bytes still missing from a partial frame.
	 */
	@Override
	public void write( byte[] buf, int off, int len) throws IOException
	{
		//Check if input encoder
		if (decoder instanceof Opus)
		{
			//Decoded data
			byte[] decoded;
			//If it is a frame
			if (buf!=null)
			{
				//To be audited
				byte[] data = new byte[len];
				//Copy
				System.arraycopy(buf,off,data,0,len);
				//create new input opus
				decoded = ((Opus)decoder).decode(data);
			} else {
				//Do PLC based on len size
				decoded = ((Opus)decoder).decodePLC(len);
			}
			
			//Check result
			if (decoded==null)
				//if no decoded we can ignore it
				return;
			
			//Not consumed
			int consumed = 0;
			
			//Do
			do
			{
				//Calculate ready data to be copied
				int size = Math.min(le.length-lastWrite, decoded.length-consumed);
				//Copy avaleable
				System.arraycopy(decoded, consumed, le, lastWrite, size);
				//Add to posicion
				lastWrite += size;
				//Check if we have reach end
				if (lastWrite==le.length )
				{
					//Encode the data
					int length = encoder.encode(le,en);
					//Check if failed
					if (length==-1)
						//Error
						throw new IOException("Encoding error");
					//Write it
					ostream.write(en);
					//Reset counter
					lastWrite = 0;
				}
				//Rest
				consumed += size;

			} while( consumed<decoded.length);

			
		} else if ((encoder instanceof Linear16) && (decoder instanceof ALaw || decoder instanceof ULaw))
		{
			//g711 to Linear16 can do write-convert
			//Decode directly
			int length = (decoder instanceof ALaw ? ((ALaw)decoder).decode(buf,off,len,output) : ((ULaw)decoder).decode(buf,off,len,output));
			//Write it
			ostream.write(output,0,length);
		} else {
			//Get remaining
			int left = len - byteIn;

			//Check if we have something in buffer
			if ( byteIn> 0)
			{
				//Calcualte ready data to be copied
				int size = Math.min(byteIn,len);
				//Copy avaleable
				System.arraycopy(buf, off, de, delength - byteIn, size);
				//Rest
				byteIn -= size;
				//Check if available enought
				if (byteIn==0)
					//Decode the data
					convert();
			}

			//While not consumed
			while(left>0)
			{
				//Calcualte ready data to be copied
				int size = Math.min(left,delength);
				//Copy avaleable
				System.arraycopy(buf, off + len - left, de, 0, size);
				//Calculate bytes waiting for converting
				byteIn = delength - size;
				//Rest
				left -= size;
				//Check if available enought
				if (byteIn==0)
					//Decode the data
					convert();
			} 
		}
	}

	/**
	 * Decode and convert new avaleable data when enought comes
	 * @throws IOException - if decoding or encoding fail
	 */
	private int convert() throws IOException
	{
		// Returns the bytes written. With ldlength 640 and lelength 320, one decode yields two
		// output frames; with 160 and 320, two decodes are needed for one frame.
		int total = 0;
		//Decode in
		if (decoder.decode(de,ld)==-1)
		{
			//Exit
			throw new IOException("Decoding error");
		}

		//Check if opus as opus can be variable
		if (encoder instanceof Opus )
		{
			// Create new output opus buffer
			byte [] out = new byte [4000];
			//Encode
			int length = encoder.encode(ld,out);
			//Check if failed
			if (length==-1)
				//Error
				throw new IOException("Encoding error");
			//Write it
			ostream.write(out,0,length);	
			
			// Opus frames vary in size, so only the returned length is written.
			return length;
		} else {

			//Convert buffers
			if (ld.length>le.length)
			{
				//While not consumed
				int consumed = 0;
				// ld.length must be a multiple of lelength, or the last copy runs past ld and
				// throws.
				while(consumed<ld.length)
				{
					//Copy data
					System.arraycopy(ld, consumed, le, 0, lelength);
					//Check encoder
					if (encoder instanceof Linear16)
					{
						//Encode the data
						ostream.write(le);

						total += lelength;
					} else {

						//Encode the data
						int length = encoder.encode(le,en);
						//Check if failed
						if (length==-1)
							//Error
							throw new IOException("Encoding error");
						//Write it
						ostream.write(en);

						total += length;
					}
					//Inc writed
					consumed +=  lelength;
				}


			} else if (ldlength<lelength ) {
				//We have not enought data
				//Left data in buffer
				System.arraycopy(ld, 0, le, leOff, ldlength);
				//Increase it
				leOff += ldlength;
				//Check if we have writed
				if (leOff>=lelength)
				{
					//Check if Linear16
					if (encoder instanceof Linear16)
					{
						//Encode the data
						ostream.write(le);
						//Reset counter
						leOff = 0;

						total += lelength;

					} else {
						//Encode the data
						total += encoder.encode(le,en);
						//Check if failed
						if (total==-1)
							//Error
							throw new IOException("Encoding error");
						//Write it
						ostream.write(en);
						//Reset counter
						leOff = 0;
					}
				}
			} else {
				//Check if Linear16
				if (encoder instanceof Linear16)
				{
					//Encode the data
					ostream.write(ld);

					total += ld.length;
				} else {
					//Encode the data
					total = encoder.encode(ld,en);
					//Check if failed
					if (total==-1)
						//Error
						throw new IOException("Encoding error");
					//Write it
					ostream.write(en);
				}
			}

		}
		return total;
	}

	/**
	 * Only flushes the wrapped stream; partial frames in de or le stay buffered.
	 */
	@Override
	public void flush() throws IOException
	{
		//Proxy
		ostream.flush();
	}
	
	/**
	 * Releases both codecs, then closes the wrapped stream; bytes still held in de or le are not
	 * written.
	 */
	@Override
	public void close() throws IOException
	{
		//Release all
		release();
		//Close parent
		ostream.close();
	}
	
	public void release()
	{
		//Release decoder
		decoder.release();
		//Release
		encoder.release();
	}
}
