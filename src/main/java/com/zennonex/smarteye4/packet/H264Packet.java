/*
 * Converts between a video packet with a 24-byte header and its fields. The byte[] constructor
 * parses a received packet, and getPacketData builds one from the current fields and h264Data.
 * Both use the same layout: the two pgHead bytes at 0-1, resolution at 2, the length at 3-6, a
 * flag byte at 7, timeStamp at 8-11, microseconds at 12-15, a status byte at 16 and zoomNum at 17.
 * Bytes 18-23 are left zero by the writer and hold oem values for the reader, and the payload
 * starts at 24. decodeData is carried alongside and is touched by neither conversion.
 */
package com.zennonex.smarteye4.packet;

import com.zennonex.common.utils.ByteUtil;

public class H264Packet
{	
	private final String Tag = "H264Packet";
	
	/**
     * 帧头长度
     */
	public static final int HEADSIZE = 24;

    private byte[] pgHead = new byte[]{0x47,0x4D};//2字节
    private byte resolution = 17;//1字节，0x11：VGA(640*480)；0x12：QVGA(320*240)
    private int dataLength = 0;//4字节
    
    private short networkType = 1;//2位，00：局域网；01：Wi-Fi；10：3G；11：4G
    private short frameType = 0;//2位，00：P帧；01：I帧
    private short ori = 0;//2位，方向
    private int beenLimit = 0;//2位
    private int timeStamp = 0;//4字节
    private int microseconds = 0;//4字节
    private int zoomNum = 0;//1字节,云台倍数
    private int micStatus = 0;//语音是否有回传
    private boolean hasZoom = false;//是否有云台
    private boolean isLimitCenter = false;
    private boolean isLimitLeft = false;
    private boolean isLimitRight = false;
    
    /**
     * Set only by the parsing constructor, from bits 7-6 of byte 16. getPacketData never writes
     * it.
     */
    private int ledStatus = 0;//LED灯状态
    
    /**
     * oemNum and oemStu are set only when parsing, through ByteUtil.getInt on ranges starting at
     * bytes 18 and 19.
     */
    private int oemNum = 0;
    private int oemStu = 0;
    /**
     * getPacketData copies dataLength bytes from here. If this array is shorter than dataLength,
     * System.arraycopy throws.
     */
    private byte[] h264Data = new byte[0];
    
    private boolean isCar = false;

    public static final short FRAME_P = 0;
    public static final short FRAME_I = 1;

    public static final short NETTYPE_LAN = 0;
    public static final short NETTYPE_WIFI = 1;
    public static final short NETTYPE_3G = 2;
    public static final short NETTYPE_4G = 3;
    
	public static final int MIC_NONE = 0;
    public static final int MIC_NORMAL = 1;
    public static final int MIC_BUSY = 2;
    
    /**
     * These are the codes the resolution byte can take. The default resolution, 17, equals VGA.
     */
    public static final byte H1080P = (byte)0x0F;
    public static final byte H720P = (byte)0x10;
    public static final byte VGA = (byte)0x11;
    public static final byte QVGA = (byte)0x12;
    
    /**
     * h264解码后的数据
     */
    private byte[] decodeData = new byte[0];

    public byte[] getPacketData(){

        // The size comes from dataLength, not h264Data.length. For example, dataLength 1000 gives
        // a 1024-byte packet.
        byte[] pgData = new byte[HEADSIZE+dataLength];
        int idx = 0;
        System.arraycopy(pgHead,0,pgData,idx,pgHead.length);
        idx += pgHead.length;

        pgData[idx] = resolution;
        idx++;

        // The length field counts the 17 header bytes from index 7 on plus the payload, so
        // dataLength 1000 is written as 1017.
        ByteUtil.writeInt(pgData,dataLength + 17,idx);
        idx += 4;

        pgData[idx] = (byte)((frameType << 6) & 0xC0 | (networkType << 4) & 0x30 | (ori << 2) & 0x0C | beenLimit & 0x0C & 0x03);
        idx += 1;

        ByteUtil.writeInt(pgData,timeStamp,idx);
        idx += 4;

        ByteUtil.writeInt(pgData,microseconds,idx);
        idx += 4;

        int hasZ = hasZoom ? 1 : 0;
        int limitC = isLimitCenter ? 1 : 0;
        int limitL = isLimitLeft ? 1 : 0;
        int limitR = isLimitRight ? 1 : 0;
        // Byte 16 packs micStatus into bits 5-4 and the four flags into bits 3-0. micStatus 1 with
        // zoom and the left limit set gives 0x10 | 0x08 | 0x02 = 0x1A, and bits 7-6 stay 0.
        pgData[idx] = (byte)(((micStatus & 0x03) << 4) & 0x30 | ((hasZ << 3) & 0x08) | ((limitC << 2) & 0x04) | ((limitL << 1) & 0x02) | (limitR & 0x01));
        idx += 1;

        pgData[idx] = (byte)zoomNum;
        idx += 1;

        // Bytes 18-23 are skipped and keep the zeros of the new array.
        idx += 6;

        System.arraycopy(h264Data,0,pgData,idx,dataLength);

        return pgData;
    }


    public H264Packet(){
    }


    /**
     * Header bytes are indexed directly, with no length check, so packetData must hold at least
     * the header.
     */
    public H264Packet(byte[] packetData){

        int idx=0;
        System.arraycopy(packetData,idx,pgHead,0,2);
        idx += 2;
        resolution = packetData[idx];
        idx++;
        // 长度字段从第7字节起计算，包含其后17字节的帧头
        dataLength = ByteUtil.readInt(packetData,idx) - 17;
        // An out-of-range length stops parsing here. dataLength keeps the rejected value, every
        // later field keeps its default and h264Data stays empty.
        if(dataLength < 0 || dataLength > 200000){
        	return;        	
        }
        idx+=4;
        // Only bit 6 of byte 7 decides the frame type. A flag byte of 0x50 gives FRAME_I,
        // networkType 1 and ori 0.
        if((packetData[7] & 0x40) == 0){
            frameType = FRAME_P;
        }else{
            frameType = FRAME_I;
        }
        networkType = (short)((packetData[idx] >> 4) & 0x03);
        ori = (short)((packetData[idx]>>2) & 0x03);
        beenLimit = ((packetData[idx]) & 0x03);
        idx++;
        timeStamp = ByteUtil.readInt(packetData,idx);
        idx+=4;
        microseconds = ByteUtil.readInt(packetData,idx);
        idx+=4;
        // Byte 16 is read back field by field, so 0x1A gives micStatus 1 with hasZoom and
        // isLimitLeft true. Bits 7-6 are read as the LED status below.
        micStatus = ((packetData[idx]>>4) & 0x03);
        hasZoom = (((packetData[idx]>>3) & 0x01) >= 1 ? true : false);
        isLimitCenter = (((packetData[idx]>>2) & 0x01) >= 1 ? true : false);
        isLimitLeft = (((packetData[idx]>>1) & 0x01) >= 1 ? true : false);
        isLimitRight = (((packetData[idx]) & 0x01) >= 1 ? true : false);
        setLedStatus((packetData[idx] >> 6) & 0x03);
        idx++;
        zoomNum = ByteUtil.getInt(packetData, idx, idx+1);
        idx++;
                
        oemNum = ByteUtil.getInt(packetData, idx, idx + 1);
        oemStu = ByteUtil.getInt(packetData, idx + 1, idx + 2);
        isCar  = packetData[idx - 1] == 0 ? false : true;
        		
        // idx is 18 here, so skipping 6 puts it at HEADSIZE, where the payload begins.
        idx+=6;
        h264Data = new byte[dataLength];
        
        // When packetData is shorter than HEADSIZE + dataLength, the copy is skipped and h264Data
        // holds dataLength zero bytes.
        if(packetData.length >= HEADSIZE + dataLength)
			System.arraycopy(packetData, idx, h264Data, 0, dataLength);
    }


    public byte[] getPgHead() {
        return pgHead;
    }

    public void setPgHead(byte[] pgHead) {
        this.pgHead = pgHead;
    }

    public byte getResolution() {
        return resolution;
    }

    public void setResolution(byte resolution) {
        this.resolution = resolution;
    }

    public int getDataLength() {
        return dataLength;
    }

    /**
     * getPacketData uses this value both to size its array and as the copy length from h264Data.
     */
    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public short getNetworkType() {
        return networkType;
    }

    public void setNetworkType(byte networkType) {
        this.networkType = networkType;
    }

    public short getFrameType() {
        return frameType;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public short getOri() {
        return ori;
    }

    public void setOri(short ori) {
        this.ori = ori;
    }

    public int getBeenLimit() {
        return beenLimit;
    }

    public void setBeenLimit(byte beenLimit) {
        this.beenLimit = beenLimit;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getMicroseconds() {
        return microseconds;
    }

    public void setMicroseconds(int microseconds) {
        this.microseconds = microseconds;
    }

    public int getZoomNum() {
        return zoomNum;
    }

    public void setZoomNum(int zoomNum) {
        this.zoomNum = zoomNum;
    }

    public int getMicStatus() {
        return micStatus;
    }

    public void setMicStatus(int micStatus) {
        this.micStatus = micStatus;
    }

    public boolean isHasZoom() {
        return hasZoom;
    }

    public void setHasZoom(boolean hasZoom) {
        this.hasZoom = hasZoom;
    }

    public boolean isLimitCenter() {
        return isLimitCenter;
    }

    public void setLimitCenter(boolean limitCenter) {
        isLimitCenter = limitCenter;
    }

    public boolean isLimitLeft() {
        return isLimitLeft;
    }

    public void setLimitLeft(boolean limitLeft) {
        isLimitLeft = limitLeft;
    }

    public boolean isLimitRight() {
        return isLimitRight;
    }

    public void setLimitRight(boolean limitRight) {
        isLimitRight = limitRight;
    }

    public byte[] getH264Data() {
        return h264Data;
    }

    public void setH264Data(byte[] h264Data) {
        this.h264Data = h264Data;
    }

    public byte[] getDecodeData() {
        return decodeData;
    }

    public void setDecodeData(byte[] decodeData) {
        this.decodeData = decodeData;
    }


	public int getLedStatus() {
		return ledStatus;
	}


	public void setLedStatus(int ledStatus) {
		this.ledStatus = ledStatus;
	}
	
	public boolean isCar(){
		return this.isCar;
	}
	
	/**
	 * Returns oemNum, the value read from the range starting at byte 18. getOEMStu returns the one
	 * starting at byte 19.
	 */
	public int getOEMStatus(){
		return this.oemNum;
	}
	
	public int getOEMStu(){
		return this.oemStu;
	}
}
