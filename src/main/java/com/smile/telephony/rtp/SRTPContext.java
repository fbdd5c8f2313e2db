package com.smile.telephony.rtp;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP implementation class
 *
 */
public class SRTPContext
{

    /** A shortcut of <tt>SRTP</tt>. */
    private final SRTP srtp;

    /** Synchronization source. */
    private long ssrc;

    /** MasterKeyIdentifier. */
    private byte mki[];

    /** Rollover counter. */
    private int roc;

    /** Seq number. */
    private int seqNum;

    /** Key derivation rate. */
    private long keyDerivationRate;
 
    /** Master key for SRTP encryption/authentication. */
    private byte masterKey[];

    /** Master salt for SRTP encryption/authentication.*/
    private byte masterSalt[];

    /** Encryption key. */
    private byte encKey[];

    /** Salt key. */
    private byte saltKey[];

    /** Authentication function. */
    private Mac mac;

    /** Authentication key. */
    private byte[] authKey;

    /**bitmask*/
    private static final long REPLAY_WINDOW_SIZE =  64L;

    /**
     * Bit n set means the packet n indices behind the highest received one was seen. Bit 0 is the
     * highest.
     */
    private long replayWindow;

    private Cipher cipher = null;
    private Cipher cipherF8 = null;

    private byte ivStore[] = new byte[16];

    private String initSpec = "AES";

    boolean enc = false;
    
    /** Creates an SRTP context instance for a particular synchronization source
	 @param srtp SRTP object
	 @param ssrc SSRC of stream
	 */
    public SRTPContext( SRTP srtp, long ssrc ) 
    	throws Exception
    {
     this.srtp = srtp;
     this.ssrc = ssrc;

     mki = null;
     roc = 0;
     keyDerivationRate = srtp.getDeriveRate();

     masterKey = new byte[ srtp.getEncKeyLength() ];
     System.arraycopy(  srtp.getMasterKey(), 0, masterKey, 0, srtp.getEncKeyLength() );

     masterSalt = new byte[ srtp.getSaltKeyLength() ];
     System.arraycopy(srtp.getMasterSalt(), 0, masterSalt, 0, srtp.getSaltKeyLength());

     encKey = new byte[ srtp.getEncKeyLength() ];
     saltKey = new byte[ srtp.getSaltKeyLength() ];
     
     String vendor = System.getProperty("java.vendor");
     
     // These platforms get an explicit transformation name. Either way the cipher is used as a raw
     // AES block function that makes the counter-mode keystream.
     if( vendor.indexOf("Android") != -1 || vendor.indexOf("RoboVM") != -1 )
      initSpec = "AES/ECB/NoPADDING";

     this.cipher = Cipher.getInstance( initSpec );

     // encryption type 2: AES F8
     if (srtp.getEncType() == 2 )
      cipherF8 = Cipher.getInstance("AES/ECB/NoPadding");

     // authentication type 1: HMAC SHA1
     if (srtp.getAuthType() == 1)
     {
      this.mac = Mac.getInstance("HmacSHA1");
      authKey = new byte[ srtp.getAuthKeyLength() ];
     }
    }

    /**
     * Returns the size of auth_tag field in octets.
     */
    public int getAuthTagLength()
    {
        return srtp.getAuthTagLength();
    }

    /** Returns MKI length. */
    public int getMKILength()  { return mki!=null ? mki.length : 0; }

    /**
     * Returns the SSRC for the <tt>SRTPContext</tt>.
     *
     * @return the SSRC for the <tt>SRTPContext</tt>.
     */
    public long getSSRC() {return this.ssrc;}

    /**
     * Get the Roll-over Counter.
     *
     * @return Roll-over counter for that <tt>SRTPContext</tt>.
     */
    public int getROC()
    {
     return this.roc;
    }
    /**
     * Set the Roll-over Counter.
     *
     * @param newRoc Roll-over counter
     */
    public void setROC(int newRoc)
    {
     this.roc = newRoc;
    }

    /**
     * Derives the srtp session keys from the master key
     * @param seqNum sequence number of starting packet.
     */
    public void init(int seqNum)
    	throws Exception
    {
        // Session keys come from the master key using labels 0 (encryption), 1 (authentication)
        // and 2 (salt). Afterwards the cipher is rekeyed with the session encryption key, and that
        // key is what processPacketAESCM uses.
        this.seqNum = seqNum;

        computeIv(0, seqNum);

        SecretKeySpec encryptKey = 
        	new SecretKeySpec(this.masterKey, initSpec);
        	
        cipher.init(Cipher.ENCRYPT_MODE, encryptKey);

        doCipher(cipher, ivStore, this.encKey, 0, this.encKey.length);
        
        // An authentication key exists only for HMAC-SHA1.
        if (null != this.authKey)
        {
            computeIv(1, this.seqNum);
            doCipher(cipher, ivStore, this.authKey, 0, this.authKey.length);
            
            if (this.srtp.getAuthType() == 1)
            {
             SecretKeySpec authKeys = new  SecretKeySpec(this.authKey, initSpec);
             this.mac.init(authKeys);
            }
        }
        computeIv(2, this.seqNum);
        doCipher(cipher, ivStore, this.saltKey, 0, this.saltKey.length);

        encryptKey = new SecretKeySpec(this.encKey, initSpec);
        cipher.init(Cipher.ENCRYPT_MODE, encryptKey);
    }

    /**
     * Encrypts/encodes an outgoing RTP packet.
     * Updates the stored sequence number and rollover counter. Should be only called
     * for outgoing packets.
     *
     * @param pkt the RTP packet.
     */
    public void encrypt(RTPPacket pkt) 
    	throws Exception
    {

     int pktSeq = pkt.getSequenceNumber();
     int preSeq = seqNum;

     // Increment rollover count if needed
     int seqDelta = pktSeq - preSeq;
     // A forward step under half the space advances seqNum. A drop of more than half counts as a
     // wrap: seqNum 65535 then packet 0 gives -65535, and roc goes up by one.
     if (seqDelta > 0 && seqDelta < 32768) {
      seqNum = pktSeq & 0xFFFF;
     } else if (seqDelta < -32768) {
         // sequence number rolled over
         roc++;
         seqNum = pktSeq & 0xFFFF;
     }

     if (srtp.getEncType() == 1 ) 
     {
      processPacketAESCM(pkt);
     } else if (srtp.getEncType() == 2 )
     	processPacketAESF8(pkt, Cipher.ENCRYPT_MODE);

     if (srtp.getAuthType() == 1) 
     {
      // The tag covers the encrypted packet plus ROC and is appended truncated to the tag length.
      byte[] tagStore = this.doMac(pkt.getBuffer(), pkt.getSize(), roc);
      pkt.append( tagStore, srtp.getAuthTagLength() );
     }
    }

    /**
     * Decrypts/decodes an incoming RTP packet.
     *
     * @param pkt the RTP packet.
     * @param doReplayCheck true if we should check the packet we are
     * decrypting is in the replay window, false otherwise .
     */
    public void decrypt(RTPPacket pkt, boolean doReplayCheck)
    	throws Exception
    {
     int pktSeq = pkt.getSequenceNumber();
     int guessedROC = roc;

     long pktIndex = 0;
     long diff = 0;
     // See Section 3.3.1 in RFC 3711
     if (seqNum < 32768L) 
     {
      // Example: seqNum 100, packet 65500. The gap exceeds 32768, so the packet is taken to be
      // from before the last wrap.
      if (pktSeq - seqNum > 32768)  guessedROC = roc - 1;
     }
     else 
     {
      if ((seqNum - 32768) > pktSeq) guessedROC = roc + 1;
     }

     // Packet index = ROC << 16 | seq, a 48-bit value.
     pktIndex = ((long) guessedROC << 16) | pktSeq;
     diff = pktIndex - (((long) roc << 16) | seqNum);

     if (doReplayCheck) 
     {
      if (diff <= 0) 
      {
       long rdiff = -diff;
       // Packets more than 64 indices behind are rejected, and so are those whose window bit is
       // already set.
       if (rdiff > REPLAY_WINDOW_SIZE)
        throw new SecurityException("Packet too old");

        if ((this.replayWindow >> (int) rdiff & 0x1) != 0)
         throw new SecurityException("Packet already received");
     }
    }

     // Authenticate
     if (this.srtp.getAuthType() == 1) 
     {
      int tagLength = this.srtp.getAuthTagLength();
      int end = pkt.getSize() - tagLength;

      if (end < 0)
       throw new SecurityException("Packet too short");

      byte[] pb = pkt.getBuffer();
      // guessedROC is used, since a packet from another roll was authenticated by the sender with
      // that roll's ROC.
      byte[] computedTag = this.doMac(pb, end, guessedROC);

      // Every tag byte is compared before deciding, so timing does not depend on where the first
      // mismatch is.
      int tagDiff = 0;
      for (int i = 0; i < tagLength; i++) 
      {
          tagDiff |= (pb[end + i] ^ computedTag[i]) & 0xFF;
      }
      if (tagDiff != 0)
       throw new SecurityException("Packet authentication error");
      // The tag, and any MKI, are cut off so that decryption covers only the payload.
      pkt.setSize( end );

      int mkiLength = this.srtp.getMKILength();
      if (mkiLength > 0) pkt.setSize( end - mkiLength );
     }

     if (this.srtp.getEncType() == 1 ) 
     {
        int savedRoc = this.roc;
        this.roc = guessedROC;
        try { this.processPacketAESCM(pkt); } finally { this.roc = savedRoc; }
     } else if (this.srtp.getEncType() == 2 ) 
     {
        int savedRoc = this.roc;
        this.roc = guessedROC;
        try { this.processPacketAESF8(pkt, Cipher.DECRYPT_MODE); } finally { this.roc = savedRoc; }
     }

     // Decryption done, update the replay window if needed
     diff = pktIndex - (((long) roc << 16) | seqNum);

     if (diff > 0)
      this.replayWindow = diff < REPLAY_WINDOW_SIZE ? (this.replayWindow << (int) diff) | 1 : 1;
     else 
      this.replayWindow |= (1L << (int) -diff);

     if (guessedROC == this.roc && pktSeq > this.seqNum)
      this.seqNum = pktSeq & 0xFFFF;

     if (guessedROC > this.roc) 
     {
      this.roc = guessedROC;
      this.seqNum = pktSeq & 0xFFFF;
     }
    }

    /**
     * Perform Counter Mode AES encryption / decryption
     * @param pkt the RTP packet that is to be encrypted / decrypted
     */
    public void processPacketAESCM(RTPPacket pkt)
    	throws Exception
    {
     long ssrc = pkt.getSyncSource();
     int arrOffset = 0;
     int seqNo = pkt.getSequenceNumber();

     // Example: roc 1, seq 5 gives index 0x10005.
     long index = roc;
     index = index << 16;
     index |= seqNo;

     // Compute the CM IV (refer Section 4.1.1 in RFC3711):
     // - 16 bits: 0
     // - 32 bits: SSRC
     // - 64 bits: index
     // - 16 bits: block counter, to be zeroed out
     ivStore[0] = saltKey[0];
     // IV = salt XOR (SSRC in bytes 4-7) XOR (index in bytes 8-13). Bytes 14-15 are the block
     // counter that doCipher fills in.
     ivStore[1] = saltKey[1];
     ivStore[2] = saltKey[2];
     ivStore[3] = saltKey[3];

     // The shifted value 0xFF is needed since Java does not have unsigned
     // types.
     for (int i = 4; i < 8; i++) 
     {
      int c = (int)(((long) 0xFF) & (ssrc >> (8 * (7 - i))));
      ivStore[i] = (byte) ( c ^ saltKey[i]);
     }
     for (int i = 8; i < 14; i++) 
     { 
      // index = ROC || SEQ
      int v = (byte)(index >> (8 * (13 - i)));
      ivStore[i] = (byte) ((v & 0xFF) ^ saltKey[i]); 
     }

     ivStore[14] = ivStore[15] = 0;

     int arrLength = pkt.getPayloadSize();
     int offset = pkt.getPayloadOffset();
     byte[] pktArray = pkt.getBuffer();

     // The keystream is as long as the payload. XOR makes the same routine serve for both
     // encryption and decryption.
     byte[] ks = new byte[arrLength];
     doCipher(cipher, ivStore, ks, 0, ks.length);
     for (int i = 0; i < arrLength; i++)  pktArray[i + offset] ^= ks[i + arrOffset];
    }

    /**
     * RTP packet encryption / decryption
     * using AES F8
     * @param pkt the RTP packet that is to be encrypted / decrypted
     */
    public void processPacketAESF8(RTPPacket pkt, int mode )
    	throws Exception
    {

     // F8 IV: the 12-byte RTP header with byte 0 zeroed, then ROC big-endian in bytes 12-15.
     System.arraycopy(pkt.getBuffer(), 0, ivStore, 0, 12);

     ivStore[0] = 0;
     int roc = this.roc;
     ivStore[12] = (byte)(roc >> 24);
     ivStore[13] = (byte)(roc >> 16);
     ivStore[14] = (byte)(roc >> 8);
     ivStore[15] = (byte)(roc >> 0);

     byte S[] = new byte[16];
     byte[] mask = new byte[this.encKey.length];
     byte[] maskedKey = new byte[this.encKey.length];
     System.arraycopy(this.saltKey, 0, mask, 0, this.saltKey.length);

     // The key mask is the salt padded with 0x55 up to the key length. For example, a 14-byte salt
     // and 16-byte key give two 0x55 bytes.
     for (int i = this.saltKey.length; i < this.encKey.length; i++) mask[i] = 0x55;
     for (int i = 0; i < this.encKey.length; i++) maskedKey[i] = (byte)(this.encKey[i] ^ mask[i]);

     SecretKeySpec encryptKey = new SecretKeySpec(maskedKey, "AES");
     this.cipherF8.init(Cipher.ENCRYPT_MODE, encryptKey);

     this.cipherF8.doFinal(ivStore, 0, ivStore.length, S, 0);
     long ctr = 0;
     
     byte ccm[] = new byte[16];
     Arrays.fill(ccm, (byte)0);

     int arrLength = pkt.getPayloadSize();
     int offset = pkt.getPayloadOffset();
     byte[] pktArray = pkt.getBuffer();

     while (arrLength > 0) {
         // XOR the previously encrypted CM with the keystream
         for (int i = 0; i < 16; i++)  ccm[i] = (byte) (ccm[i] ^ S[i]);

         // Each block is the previous output XOR S XOR the block counter in the last four bytes.
         ccm[12] = (byte) (ccm[12] ^ (ctr >> 24));
         ccm[13] = (byte) (ccm[13] ^ (ctr >> 16));
         ccm[14] = (byte) (ccm[14] ^ (ctr >> 8));
         ccm[15] = (byte) (ccm[15] ^ (ctr >> 0));
         ctr++;

         cipher.update(ccm, 0, 16, ccm, 0);
     
         // The last partial block uses only as many keystream bytes as remain.
         int cnt = Math.min(arrLength, 16);

         for (int i = 0; i < cnt; i++) pktArray[offset+i] = (byte)(pktArray[offset+i] ^ ccm[i]);

         arrLength -= 16;
         offset += 16;
     }
    }


    /**
     * Computes the authentication.
     *
     * @param pktBuffer the content of the RTP packet.
     * @param preEncryptlen the length of the RTP packet excluding
     * the authentication tag.
     * @param roc rollover counter appended to the authenticated data.
     * @return the authentication tag.
     */
    private byte[] doMac(byte[] pktBuffer, int preEncryptlen, int roc)
    	throws Exception
    {
     // MAC input is the first preEncryptlen bytes followed by ROC big-endian. The full HMAC is
     // returned, and callers truncate it.
     mac.update(pktBuffer, 0, preEncryptlen);
     byte[] tmp = new byte[4];
     tmp[0] = (byte)(roc >>24);
     tmp[1] = (byte)(roc >>16);
     tmp[2] = (byte)(roc >>8);
     tmp[3] = (byte)(roc);
     mac.update(tmp, 0, 4);
     tmp = new byte[mac.getMacLength()];

     mac.doFinal(tmp, 0);
     return tmp;
    }

    /**
     * Generate counter, part of the CM IV (refer Section 4.1.1 in RFC 3711).
     *
     * @param label the used in the key derivation function.
     * @param kdr_n the packet index, divided by the key derivation rate.
     */
    private void computeIv(long label, long kdr_n)
    {

     long key_derivation = 0;
     // With rate 0 only the label takes part. Otherwise index / rate fills the low bits and the
     // label sits at bits 48-55.
     if (this.keyDerivationRate == 0) key_derivation = (label << 48);
     else key_derivation = (label << 48) | (kdr_n / this.keyDerivationRate);

     for (int i = 0; i < 7; i++) 
     {
      ivStore[i] = this.masterSalt[i];
     }

     // Bytes 0-6 are the master salt as is. Bytes 7-13 are the salt XOR the low 56 bits of
     // key_derivation.
     for (int i = 7; i < 14; i++) 
     {
      // Using 64 bit key
      int tmp = (int)(((long) 0xFF) & (key_derivation >> (8 * (13 - i))));
      ivStore[i] = (byte) ((this.masterSalt[i]) ^ (byte)tmp);
     }

     ivStore[14] = ivStore[15] = 0;
    }


    /**
     * Encrypts or Decrypts data using AES in Counter Mode.
     *
     * @param cipher Cipher Instance to be used.
     * @param iv IV array to be used.
     * @param buf Input data.
     * @param off Offset at which to start processing.
     * @param len Length of the input data.
     **/
    private void doCipher(Cipher cipher, byte[] iv, byte[] buf, int off, int len)
    	throws Exception
    {
     byte[] newIv = new byte[16];
     System.arraycopy(iv, 0, newIv, off, 14);

     // Block j is the IV with j in bytes 14-15. For example, len 30 gives one full block with
     // counter 0, then 14 bytes from counter 1.
     int remainder = len % 16;
     int Nblocks = len / 16;

     int index = 0;
     for (int j = 0; j < Nblocks; j++) 
     {
      newIv[14] = (byte)((j & 0xFF00) >> 8);
      newIv[15] = (byte)(j & 0xFF);

      // Each 16-byte keystream block is written straight into buf at index.
      cipher.update(newIv, 0, 16, buf, index);
      index += 16;
     }

     if (remainder > 0) 
     {
      newIv[14] = (byte)((Nblocks & 0xFF00) >> 8);
      newIv[15] = (byte)(Nblocks & 0xFF);

      byte[] sb = new byte[16];
      cipher.update(newIv, 0, 16, sb, 0);
      System.arraycopy(sb, 0, buf, index, remainder);
     }
    }
}
