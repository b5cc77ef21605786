package org.jpedal.decode;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.utils.LogWriter;

/**
 * manage offsets into files
 */
public class ObjectStreamTable {
    
	private final Map startOffsets=new HashMap(),endOffsets=new HashMap();
    
    private static final int[] bitMasks={255, 127, 63, 31, 15, 7, 3, 1};
    private static final int[] byteShifts={0, 8, 16, 24};
    
	private int[] objectSizes=null, PageObjs=null;
	
	private int[] Length;
	private long[] offsets;
    
    private FileChannel fileChannel=null;
    
    private boolean finishedReading=false;
    
    public ObjectStreamTable(FileChannel channel) {
        fileChannel=channel;
    }
    
	public void readTable(PdfObject decodedObjStm,PdfObject objStm,int startRef,long offset) {
		
		/**get stream*/
		byte[] objData= decodedObjStm.getDecodedStream();
		
		int N = objStm.getInt(PdfDictionary.N);
        
		/** read the data */
		if(objData!=null)
			parseTable(N, startRef, offset, objData);
	}
	
    
	/**
	 * parses offsets table
	 *
	 */
	private void parseTable(int N,int startRef,long off,byte[] objData) {
		
		/**decode data*/
		int Start, BitsOffset, BitsLength, BitsNum, OffsetOffset, LeastLength, BitsShared, BitsSharedId;
		int nums;
		int pos2ObjS = 0;
		
		//header values read below end at byte 32
		if(N < 1 || objData.length < pos2ObjS+32)
			return;
		
		//value added to each object count
		OffsetOffset = ((objData[pos2ObjS] & 255)<<24) + ((objData[pos2ObjS+1] & 255)<<16) + ((objData[pos2ObjS+2] & 255)<<8) + (objData[pos2ObjS+3] & 255);
		
		int Offs = pos2ObjS+4+4; //skip next 4 byte value
		BitsNum = ((objData[Offs] & 255) << 8) + (objData[Offs+1] & 255); //bits per object count

		Offs += 2;
		LeastLength = ((objData[Offs] & 255)<<24) + ((objData[Offs+1] & 255)<<16) + ((objData[Offs+2] & 255)<<8) + (objData[Offs+3] & 255);
		
		Offs += 4;
		BitsLength = ((objData[Offs] & 255) << 8) + (objData[Offs+1] & 255); //bits per length
		
		Offs += 2+4+2+4+2; //skip values not used here
		BitsShared = ((objData[Offs] & 255) << 8) + (objData[Offs+1] & 255);
		
		Offs += 2;
		BitsSharedId = ((objData[Offs] & 255) << 8) + (objData[Offs+1] & 255);
		
		Offs += 2+2+2;
		
		//bits used by the entries must lie inside the data
		long bitsNeeded = ((long)Offs<<3) + (long)N*BitsNum + 7 + (long)N*BitsLength + 7 + (long)N*BitsLength;
		if(bitsNeeded > ((long)objData.length<<3))
			return;
		
		objectSizes = new int[N+1];
		PageObjs = new int[N+1];
		offsets = new long[N + 1];
		Length = new int[N + 1];
		int[] ObjNum = new int[N+1];
		
		int cp=(Offs<<3);
		
		int runningTotal=0;
		for (int ks = 0; ks < N; ks++) {
			
			nums = readBits(cp,BitsNum, objData);
			objectSizes[ks+1] = OffsetOffset+nums;
			runningTotal+=objectSizes[ks+1];
			cp+=BitsNum;
		}
		PageObjs[1] = startRef;
		if(N > 1 )
			PageObjs[2] = 1;
		for(int ks = 3; ks <= N; ks++){
		        PageObjs[ks] = PageObjs[ks-1] + objectSizes[ks-1];
		}
		
		Start = (((cp+7)>>3)<<3); //next even byte 
		
		int fp= Start;
		int newOffset = 0;
		for(int ks = 0; ks < N; ks++){
		    newOffset=readBits(fp,BitsLength, objData);
		    Length[ks+1] = LeastLength+newOffset;
		    fp+=BitsLength;
		}
		for(int ks = 0; ks < N; ks++){
		    if(ks == 0)
		        offsets[ks+1] = off;
		    else
		        offsets[ks+1] = offsets[ks]+Length[ks];
		}
		
		BitsOffset=(((fp+7)>>3)<<3); //allow for fp which is in bits
			
		int fpp = BitsOffset;
		newOffset = 0;
		for(int ks = 0; ks < N; ks++){
		    newOffset=readBits(fpp,BitsShared, objData);
		    ObjNum[ks+1] = newOffset;
		    fpp+=BitsLength;
		}
		
		BitsOffset=(((fpp+7)>>3)<<3); //allow for fp which is in bits - rounds up to next byte
	}
        
	/**
	 * read numBits bits starting at bit position currentPointer as a big-endian value
	 */
	private static int readBits(int currentPointer, int numBits, byte[] objData){
		
		int val=0;
		
		/**read and mask data off*/
		int start=currentPointer>>3, offset=start*8;
		int remainder=currentPointer-offset;
		
		//bytes which cover the bits, plus one
		int numToGet=((numBits+remainder)>>3)+1;
		int shift=(8*numToGet)-remainder-numBits;
		
		if(remainder==0) //shift done if no remainder in start value
			shift=((8*numToGet)-numBits)&7;
		
		if(numToGet>4) //too big limit to size of int
			return 0;
		
		for(int i=0;i<numToGet;i++){
			int next=(start+i>=0 && start+i<objData.length) ? (objData[start+i]&255) : 0;
			
			if(i==0)
				next=next&bitMasks[remainder];
			
			val+=(next<<byteShifts[numToGet-(i+1)]);
		}
				
		//cut off right of bits
		val=val>>shift;
		
		return val;
		
	}
	
	/**
	 * get the reference for a page pNum
	 * @param pNum The page number that is being requested
	 * @return The page object number for that page
	 */
	public int getPageObjectRef(int pNum){
		if(PageObjs != null && PageObjs.length > pNum)
			return PageObjs[pNum];
		else
			return -1;
	}
	
	/**
	 * read the bytes stored for an object from the file
	 */
   synchronized public byte[] getObjData(int objNum){
       
	    if(finishedReading)
	        return null;
	   
       byte[] data = null;
       if(startOffsets.containsKey(objNum) && endOffsets.containsKey(objNum)){
           int start = ((Integer)startOffsets.get(objNum)).intValue();
           int end = ((Integer)endOffsets.get(objNum)).intValue();
           int size = (end - start)+1;

           long length=0;
           try{
        	   if(fileChannel.isOpen())
        		   length = fileChannel.size()-200;
           }catch(Exception e){
                   if(LogWriter.isOutput())
       	            LogWriter.writeLog("Exception: "+e.getMessage());
                   length=0;
           }

           if(length<end || end-start<1){
               return null;
           }
           
           try {
               synchronized (fileChannel) {
                   
                   ByteBuffer buf = ByteBuffer.allocateDirect(size);
                   fileChannel.read(buf,start);

                   
                   buf.clear();
                   data = new byte[buf.capacity()];
                   buf.get(data, 0, data.length);
               }
                   
           } catch (Exception e1) {

               if(LogWriter.isOutput())
       	           LogWriter.writeLog("Exception: "+e1.getMessage());
               data = null;
           }
           
       }

       return data;
   }
   
	/**
	 * store start and end offsets for an object
	 * @param objNum The number of the object
	 * @param off1 The start offset of the object
	 * @param off2 The end offset of the object
	 */
	public void storeOffset(int objNum,int off1,int off2){
	    startOffsets.put(objNum,off1);
	    endOffsets.put(objNum,off2);
	}
    
    public void setFinishedReading() {
        finishedReading=true;
    }
   
}
