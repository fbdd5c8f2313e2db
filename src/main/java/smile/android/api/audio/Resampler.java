/*
 * Converts a stream of audio samples to another sample rate by band-limited interpolation. Each
 * call to process appends the input block to a circular history buffer, then moves a fractional
 * output cursor across the block, evaluating a windowed-sinc filter around each cursor position.
 * The inner Filter builds its coefficient table once and reads the outer history and hist_pos
 * directly, so the two share state. process16 wraps process with conversion to and from
 * little-endian signed 16-bit samples, and reset clears the stream state.
 */
package smile.android.api.audio;

import smile.android.api.client.ClientApplication;

public class Resampler
{
 double[] bret = new double[Npc]; 
 byte[] ret = new byte[Npc];

 
 /**
  * Number of filter table entries per input-sample spacing; fractional positions become table
  * indices by multiplying by this value.
  */
 static final int Npc = 4096;
 double minFactor;
 double maxFactor;

 int Nmult;   // conv length
 int Nwing;

 // coefficients
 double LpScl;

 double dstTime; // output time relative to src
 double srcTime;
 
 int hist_pos; // read position in history
 int hist_end; // write position in history

 double factor;
 
 Filter filter;
 
 double[] history;

 
 public Resampler(boolean highQuality, double minFactor, double maxFactor)
 {
  this.minFactor = minFactor;
  this.maxFactor = maxFactor;
  
  if (highQuality)
   Nmult  = 35;
  else
   Nmult = 11;
  LpScl = 1.0;
  // Gives 17 taps per wing for high quality and 5 otherwise; the filter table holds Nwing*Npc
  // entries.
  Nwing  = (Nmult-1)/2;
  
  
  dstTime = 0;
  srcTime = 0;
  factor = 1;
  
  history = new double[10000];

  filter = new Filter(Nwing, 0.45, 6.0, Npc);
  
  reset();
 }

 public void reset() {
  
  dstTime = 0;
  srcTime = 0;
  
  for (int i=0 ; i < history.length ; i++)
   history[i] = 0;
  // Reads start Nwing samples in and writes start Nmult samples in, so the first outputs read zero
  // padding and output lags input by Nmult minus Nwing samples (18 for high quality).
  hist_pos=Nwing;
  hist_end=Nmult;
 }

 public void setRate(double factor) {
  
  // Out-of-range factors are rejected with a warning, leaving the previous factor and LpScl in
  // force.
  if ((factor < minFactor) || (factor > maxFactor)) {
   System.err.println("WARNING: factor not changed.");
   return;
  }
  
  this.factor = factor;
  // Below 1, jump shrinks to factor*Npc, so each wing sums about 1/factor times as many taps;
  // scaling by factor keeps the overall gain near one.
  if (factor<1)
   LpScl = factor;
  else
   LpScl = 1.0;
  
  System.err.println("Set Factor = "+factor);
 }
 
 public double[] process(double []input)
 {
  int length = input.length;
  double factor = this.factor;
  double ratio = 1.0/factor;
  // Table stride per input sample: Npc at factor 1 or above, factor*Npc below 1, which widens the
  // filter in time.
  double jump = Math.min(Npc*1.0, factor*Npc);
  
  int out_pos = 0;
  int output_cnt = 0;
  double ar;
  int i,j; 
  
   // add to history
   for (i=0; i<length; i++) {
    history[hist_end++] = input[i];
    if (!(hist_end<(history.length))) {
     hist_end = 0;
    }
   }

   // Counts cursor positions dstTime, dstTime+ratio, ... below length. Example: length 10, dstTime
   // 0, factor 0.75 so ratio 4/3; (int)7.5 is 7, and 7*4/3 = 9.33 < 10 adds one, giving 8 outputs
   // at 0, 1.33, ..., 9.33.
   output_cnt = (int)((length-dstTime)/ratio);
   
   if ((output_cnt * ratio + dstTime) < length)
    output_cnt++;
 
   double[] output = new double[output_cnt];

   while (dstTime < length) {
    
    // filter at dstTime
    ar = dstTime-Math.floor(dstTime);

    output[out_pos++] = filter.process((int)dstTime, ar, jump)*LpScl;
    
    // step
    dstTime += ratio;
    // A cursor left just under length by rounding drift is moved onto length, so it ends the loop
    // rather than adding a sample the count above did not allow for.
    if ((dstTime > (length-0.0001)) && (dstTime < length)) dstTime = length;
   }
 
   // advance dst cursor and exit
   j = length;
    
   // Advances the read origin by the whole block so filter indices in the next call line up with
   // the newly written samples.
   hist_pos += j;
   if (hist_pos >= history.length) hist_pos -= history.length;
    
   // Keeps only the overshoot past the block, so the next block continues at the same phase.
   dstTime -= length;

   return output;
}

 public byte[] process16(byte[] in, int len) {
  return doubletobyte16(process(byte16todouble(in, len)));
 }
 
 private double[] byte16todouble(byte[] in, int len) {
  if (bret.length != (len>>1))
   bret = new double[len>>1];
  
  for (int j=0 ; j < bret.length ; j++)
   bret[j] = (double) (((in[j*2]&0xff))+((in[j*2+1]<<8)));

  return bret;
 }
  
 private byte[] doubletobyte16(double[] d) {
  if (ret.length != (d.length<<1))
   ret = new byte[d.length<<1];
  
  for (int j=0 ; j < d.length ; j++) {
   // Adds 0.5 before the int cast, then writes the low byte followed by the high byte.
   ret[j*2] = (byte) ((int)(d[j]+0.5)&0xff);
   ret[j*2+1] = (byte) ((int)(d[j]+0.5)>>8);
  }
  return ret;
 }
 
 public class Filter {
  
  static final double IzeroEPSILON = 1E-21;

  int Nwing;
  double[] Imp;
  double[] ImpD;
  int max_i;
  double max_u;
  double max_sum;
  int accuracy;
  
  public Filter(int wing, double cutoff, double beta, int accuracy) {
   max_i = 0;
   max_u = 0;
   max_sum = 0;
   this.accuracy = accuracy;
   Nwing = wing;
   
   // Right half of a symmetric low-pass impulse response, sampled accuracy times per input sample.
   Imp = lrsLpFilter(Nwing*accuracy, cutoff, beta, accuracy);
   ImpD = new double[Imp.length];
  
   for (int Ho=0 ; Ho < Imp.length-1 ; Ho++)
    ImpD[Ho]=Imp[Ho+1]-Imp[Ho];
   ImpD[Nwing-1] = Imp[Nwing-1];
  }
  
  /**
   * Interpolates one sample from both filter wings.
   */
  public double process(int ai, double ar, double jump) {
   // The right wing starts at the next input sample with phase 1-ar and walks forward; the left
   // wing starts at ai with phase ar and walks backward.
   return ComputeWing(ai + 1, 1-ar, jump, 1)
    + ComputeWing(ai, ar, jump, -1);
  }
  
  /***********************************************************
   * Computes one wing of the filter convolution.
   */
  private double ComputeWing(int Xp, double ar, double jump,
    double r_dir) {
   double sub;
   double A=ar*jump;

   int hist_pos = Xp + Resampler.this.hist_pos;
   
   if (hist_pos >= history.length) hist_pos -= history.length;
       
   sub = 0;

   // A right wing at zero phase skips table index 0, the center tap the left wing already sums.
   if ((r_dir>0) && (ar == 0))
    A += jump;
   
         // Each step moves one input sample and jump table entries, stopping when the table runs
         // out; at jump Npc that is Nwing taps.
         while (A < Imp.length) {
          sub += Imp[(int) A] * history[hist_pos];

          hist_pos += r_dir;
          if (r_dir>0) {
           if (!(hist_pos< history.length))
            hist_pos=0;
          } else if (!(hist_pos>=0))
           hist_pos=history.length-1;

          A += jump;
         }
         return sub;
  }

  private double Izero(double arg)
  {
      double u=1.0;
      double k=1.0;
      double z=arg/2;
      double sum=1.0;
      double temp;
      int i=0;

      // Power series of the zeroth-order modified Bessel function: each term is the previous times
      // (z/k)^2, stopping once a term falls below 1e-21 of the sum or after 101 terms.
      do {
              temp = z/k;
              u *= temp*temp;
              sum += u;
              k++;
              i++;
      } while ( (i<=100) && (u>=IzeroEPSILON*sum) );

      max_i = Math.max(i, max_i);
      max_u = Math.max(u, max_u);
      max_sum = Math.max(sum, max_sum);
      
      return sum;
  }

  
  private double[] lrsLpFilter(int Len, double frq, double beta, int Num)
  {
      double[] Imp = new double[Len];
      double temp;
      double Scl;
      double PI = Math.PI;
      double temp2;
      
      // Limit of sin(2*frq*x)/x as x approaches 0, avoiding a division by zero at the center tap.
      Imp[0]=2*frq;
      for (int Hn=1;Hn<Len;Hn++){
              temp=PI*Hn/Num;
              Imp[Hn]=Math.sin(2*frq*temp)/temp;
      }

      Scl = 1.0/Izero(beta);
      temp = 1.0/(Len-1);    
      System.currentTimeMillis();
      
      // apply the window
      int count=0;
      // Applies the Kaiser window I0(beta*sqrt(1-(n/(Len-1))^2))/I0(beta), falling from 1 at the
      // center to 1/I0(beta) at the last tap; negative arguments under the root are clamped to 0.
      for (int filt=1 ; filt<Len; filt ++ )
      {
              temp2=filt*temp;
              temp2 = 1-(temp2*temp2);
              if (temp2<0) temp2=0;
              Imp[filt] *=Izero(beta*Math.sqrt(temp2))*Scl;

              // pause briefly every 10000 steps
              if (count>10000) {
                  System.currentTimeMillis();
                  try {
                      Thread.sleep(5);
                  } catch (Exception e) {
                      ClientApplication.errorToLog(e);
                  }

                  count=0;
              } else {
                  count++;
              }
      }
      
      return Imp;
  }
 }
}
