package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * An converter input stream
 */
public class ConvertedInputStream extends InputStream
{
	/**
	 * Reads audio in the src codec, decodes it to Linear16 and re-encodes it in the dest codec.
	 */
	private InputStream istream;
	private AudioCodec decoder;
	private AudioCodec encoder;
	
	//Buffer lengths
	private int delength;
	private int ldlength;
	private int lelength;
	private int enlength;
	
	//Buffers
	private byte[] de;
	private byte[] ld;
	private byte[] le;
	private byte[] en;

	//Consumed
	private int lastRead = 0;
	
	//Offsets
	private int ldOff = 0;
	private int leOff = 0;
	/**
	 * Holds one encoded Opus frame; only the length returned by encode is copied out.
	 */
	byte [] outputEncodeOpus = new byte [4000]; //max opus frame 4000
	
	//Exchange coefficient
	private float ec;
	
	/**
	 * Constructor
	 * @param istream - original stream
	 * @param src - codec of readed data
	 * @param dest - codec of requested data
	 */
	public ConvertedInputStream( InputStream istream, AudioCodec src, AudioCodec dest)
	{
		//Store value
		this.istream = istream;
		this.decoder = src;
		this.encoder = dest;
		
		//Calculate buffers lengths
		delength = decoder.getFrameSize()*decoder.getBufferDepth();				//Source input Size
		// Linear16 bytes are 16 per unit of frame time; for example, frame time 20 and depth 2
		// give 16*20*2 = 640 bytes.
		ldlength = 16*decoder.getFrameTime()*decoder.getBufferDepth();				//Linear16 size
		lelength = 16*encoder.getFrameTime()*encoder.getBufferDepth();				//Linear16 output size
		enlength = encoder.getFrameSize()*encoder.getBufferDepth();					//Output size
		
		
		// Allocate 
		de = new byte[delength];
		ld = new byte[ldlength];
		le = new byte[lelength];
		en = new byte[enlength];
		
		//Calculate exchane rate
		ec = ((float) ldlength) / (lelength*delength);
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
	 * @return codec used for decoding
	 */
	public AudioCodec getDecoder()
	{
		return decoder;
	}
	
	/**
	 * Estimate only. With ldlength 320, lelength 320 and delength 160, ec is 320/(320*160) =
	 * 1/160, so 480 source bytes count as 3 frames of enlength.
	 */
	@Override
	public int available() throws IOException
	{
		//For the available bytes we return the remaining in the last read
		//plus the floor calculation based on the recoding coefficients
		return Math.max(lastRead,0) + ((int)Math.floor(istream.available()*ec))*enlength;
	}
	
	@Override
	public int read() throws IOException
	{
		// A zero-length read also falls through here and returns buf[0], which is 0.
		byte[] buf = new byte[1];
		//Read
		if(read(buf)==-1)
			//Nothing read
			return -1;
		//Return value as unsigned byte
		return buf[0] & 0xFF;
	}
	
	@Override
	public int read(byte[] buf) throws IOException
	{
		//Proxy
		return read(buf,0,buf.length);
	}
	
	/**
	 * lastRead -1 marks end of stream; a positive value counts encoded bytes not yet returned,
	 * which sit at the tail of en. For Opus, one call returns at most one encoded frame, whatever
	 * length was asked.
	 */
	@Override
	public int read(byte[] buf, int off, int length) throws IOException
	{
		//Check if already at end
		if (lastRead==-1)
			//No data returned
			return -1;
		
		//Check if we have something in buffer
		if (lastRead>0)
		{	
			//Calcualte ready data to be returned
			int size = Math.min(length,lastRead);

			//Copy buffered data
			System.arraycopy(en, enlength-lastRead, buf, off, size);

			//Check how much data to we have been left
			if (lastRead>size)
			{
				//Move quantity consumed
				lastRead = lastRead-size;

				//Return already readed data
				return size;
			}

		}

		//Read length to be requested
		int leLength2Read = length - lastRead;
		//Buffered data consumed
		lastRead = 0;

		//If the encoder uses a length that is not the same as the read one
		if (encoder instanceof Opus)
		{
			//It it is different from the previous one
			if (lelength!=length)
			{
				//Update length
				lelength = length;
				//Create new temporal buffer
				le = new byte[lelength];
			} 

		} else if ((decoder instanceof Linear16) && (encoder instanceof ALaw || encoder instanceof ULaw))
		{
			//Linear16 to g711 can do read-convert
			byte[] l16 = new byte[length*2];
			// Each two Linear16 bytes encode to one G.711 byte, so length output bytes need
			// 2*length input bytes; a 0-byte read stops early with a partial result.
			int readed=0;
			int ret;
			do
			{
				//Read
				ret = istream.read(l16,readed, l16.length - readed);
				//Check if we are at the end
				if (ret==-1 && readed==0)
				//Nothing read
				return -1;
				//Check if we didn't get anything
				if (ret<=0)
					break;
				//Add to the readlen
				readed += ret;
			} while(readed<l16.length);

			//Encode directly
			return (encoder instanceof ALaw ? ((ALaw)encoder).encode(l16,buf,off,readed/2) : ((ULaw)encoder).encode(l16,buf,off,readed/2));
		}

		//While not consumed
		while(leLength2Read>0)
		{	
			//Check if previous Linear16 info consumed
			if (ldOff==0) {
				//Read all requested data
				int size = 0;
				//Do
				do 
				{
					//Read
					int ret = istream.read(de,size,delength - size);
					//Check if we are at the end
					if (ret==-1)
					{
						//Mark end and return what was read so far
						lastRead = -1;
						// Returns the bytes filled so far; lastRead -1 makes the next call return
						// -1.
						return length - leLength2Read;
					}
					//Check if we didn't get anything
					if (ret==0)
						return length - leLength2Read;
					//Add to the readlen
					size += ret;
				} while(size<delength);

				//Check if it is Linear16
				if (decoder instanceof Linear16)
					//We just copy data
					ld = de;
				else
					//Decode native audio to linear16
					if (decoder.decode(de,ld)==-1)
						//Break
						break;
			}

			//Encoded size
			int enlength2read;
			// Encoded data is always copied from the start of en.
			int enoff = 0;

			//If length is the same
			if (ldlength == lelength)
			{
				//Check if opus encoder
				if (encoder instanceof Opus)
				{
					//Encode and return
					int encoded = encodeOpus(ld, buf, off);
					if (encoded==-1)
						throw new IOException("Encoding error");
					return encoded;
				} else {

					//We cannot encode directly on read because the length is unknown until the read is realized
					enlength2read = encoder.encode(ld,en);
				}
			} else  if (ldlength > lelength) {

				//We have more data than needed
				System.arraycopy(ld, ldOff, le, 0, lelength);

				//Increase offset
				ldOff += lelength;
				//Check if it is the end
				if (ldOff>=ldlength)
					//Reset
					ldOff = 0;

				//Check if opus encoder
				if (encoder instanceof Opus)
				{
					//Encode and return
					int encoded = encodeOpus(le,buf,off);
					if (encoded==-1)
						throw new IOException("Encoding error");
					return encoded;
				} else {
					//Encode
					enlength2read = encoder.encode(le,en);
				}

			} else {

				//We have not enought data
				//Left data in buffer
				System.arraycopy(ld, 0, le, leOff, ldlength);
				//Increase it
				leOff += ldlength;
				//Check if we have enought data
				if (leOff<lelength)
					//Continue reading
					continue;
				//Reset offset
				leOff = 0;

				//Check if opus encoder
				if (encoder instanceof Opus)
				{
					//Encode and return
					int encoded = encodeOpus(le,buf,off);
					if (encoded==-1)
						throw new IOException("Encoding error");
					return encoded;
				} else {

					//Encode the ld data
					enlength2read = encoder.encode(le,en);
				}
			}

			//Check if encoding failed
			if (enlength2read==-1)
				//Error
				throw new IOException("Encoding error");

			//Calculate ready data to be copied
			int size = Math.min(leLength2Read, enlength2read);
			//Copy avaleable
			System.arraycopy(en, enoff, buf, off + length - leLength2Read, size);
			//Rest
			leLength2Read = leLength2Read - size;

			//Check if already at end
			if (lastRead==-1)
				break;

			//Store remaining
			lastRead = enlength2read - size;
		}


		//Returned read sized
		return length - leLength2Read;
	}
	
	/**
	 * Copies the full encoded length to offset, so buffer needs that much room past offset; the
	 * result may differ from the length requested.
	 */
	private int encodeOpus(byte[] audioData,byte[] buffer, int offset)
	{
		//Encode
		int length = encoder.encode(audioData,outputEncodeOpus);
		//Check if encoding failed
		if (length<0)
			return -1;
		//Copy
		System.arraycopy(outputEncodeOpus, 0, buffer, offset, length);
		//Return encoded size
		return length;
	}
	
	/**
	 * Release all the resources associated with the decoder and encoder
	 */
	public void release()
	{
		//Release decoder
		decoder.release();
		//Release
		encoder.release();
	}
	
	/**
	 * Releases both codecs, then closes the wrapped stream.
	 */
	@Override
	public void close() throws IOException
	{
		//Release all
		release();
		//Close parent
		istream.close();
	}

}
