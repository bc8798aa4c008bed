/*
 * Builds and sends command frames for the sequencer over the shared ManageClientConServer client.
 * A caller first stages a header with WriteData, which fixes product to PRODUCT_S214, or with
 * WriteData108, and may supply a payload with setBuf. It then calls WriteDataEx, which fills the
 * payload from shared DefData state for the commands it knows, serializes the frame with
 * getByteArray and sends it. A frame is three 'Z' bytes, then device, product, frametype,
 * datatype, user, ch and id, a two-byte length, len payload bytes, an XOR checksum and the 0xaa
 * end byte. sendStatus becomes 1 when a header is staged and returns to 0 only after a send
 * reports more than zero.
 */
package com.brivofen.powersequencerapp;

import com.brivofen.powersequencerapp.comunicate.DataTypeTransform;
import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

public class MsgData {
    /**
     * Some codes share a value across groups, such as 0xe1 here and in CMD_CHANGE_LANGUAGE, or
     * 0xae in CMD_CASCADE_SWITCH and PC_WAIT, so comparing a single byte cannot tell these pairs
     * apart.
     */
    public static final byte CMD_CONNECT_UDP=(byte)0xe1;

    public static final byte CMD_CONNECT_STATUS=(byte)0xe0;
    public static final byte CMD_MODIFY_DEVICE_NAME=(byte)0xe2;
    public static final byte CMD_CHANGE_LANGUAGE=(byte)0xe1;
    public static final byte CMD_DEVICE_FRESH=(byte)0xc3;
    public static final byte CMD_DEVICE_DATA=(byte)0xc2;
    public static final byte CMD_MODE_DATA=(byte)0xc1;
    public static final byte CMD_SYSTEM_DATA=(byte)0xc0;

    public static final byte CMD_SYSTEM_SETTING=(byte)0xb0;
    public static final byte CMD_MAIN_POWER_SWITCH=(byte)0xb1;
    public static final byte CMD_CH_RELAYSWITCH=(byte)0xb2;

    public static final byte CMD_CASCADE_SWITCH=(byte)0xae;
    public static final byte CMD_TIMER_SETTING=(byte)0xa5;
    public static final byte CMD_DELAY_SETTING=(byte)0xa3;
    public static final byte CMD_OVERVOLTAGE_SETTING=(byte)0xa7;
    public static final byte CMD_OVERCURRENT_SETTING=(byte)0xa8;

    //系统相关数据
    public static final byte SYS_DATA_POWERON=(byte)0x00;
    public static final byte SYS_DATA_LANGUAGE=(byte)0x01;
    public static final byte SYS_DATA_LOAD=(byte)0x02;//选择加载
    public static final byte SYS_DATA_SAVE=(byte)0x03;

    public static final byte SYS_DATA_BAUDRATE=(byte)0x04;
    public static final byte SYS_DATA_DEVICE_ID=(byte)0x05;
    public static final byte SYS_DATA_CASCADE=(byte)0x06;
    public static final byte SYS_DATA_LOCK=(byte)0x07;

    public static final byte SYS_DATA_BACKLIGHT=(byte)0x08;
    public static final byte SYS_DATA_PROTECTMODE=(byte)0x09;
    public static final byte SYS_DATA_CURRENTPROTECTMODE=(byte)0x0a;
    public static final byte SYS_DATA_TIMESWITCHFLAG=(byte)0x0b;

    public static final byte SYS_DATA_GETVOLTAGE=(byte)0x0c;
    public static final byte SYS_DATA_OVERVOLTAGE=(byte)0x0d;
    public static final byte SYS_DATA_UNDERVOLTAGE=(byte)0x0e;
    public static final byte SYS_DATA_VOLTAGECAL=(byte)0x0f;

    /**
     * Sent by the power button; WriteDataEx fills it with a one-byte payload that inverts the
     * current on/off state.
     */
    public static final byte SYS_DATA_ONOFFSTATUS=(byte)0x10;
    public static final byte SYS_DATA_AC_F=(byte)0x11;
    public static final byte SYS_DATA_WORKMODE=(byte)0x12;
    public static final byte SYS_DATA_RS485BAUDRATE=(byte)0x13;

    public static final byte SYS_DATA_ONOFFWAY=(byte)0x14;

    public static final byte SYS_DATA_AJUSTCURRENT=(byte)0x15;
    public static final byte SYS_DATA_TOTALCURRENT=(byte)0x16;
    public static final byte SYS_DATA_CURRENT=(byte)0x17;

    public static final byte SYS_DATA_IPCONFIG=(byte)0x18;
    public static final byte SYS_DATA_ALLONOFFTIMERSWITCH=(byte)0x19;
    public static final byte SYS_DATA_MYGROUPTIME=(byte)0x1a;
    public static final byte SYS_DATA_ONTIMEACYLIC=(byte)0x1b;
    public static final byte SYS_DATA_OFFTIMEACYLIC=(byte)0x1c;
    public static final byte SYS_DATA_ONTIMECYLIC=(byte)0x1d;
    public static final byte SYS_DATA_OFFTIMECYLIC=(byte)0x1e;
    public static final byte SYS_DATA_DEVNAME=(byte)0x1f;//设备名称

    public static final byte SYS_DATA_POWERONCNT=(byte)0x20;
    public static final byte SYS_DATA_SYS_PASSWORD=(byte)0x21;
    public static final byte SYS_DATA_PANEL_PASSWORD=(byte)0x22;
    public static final byte SYS_DATA_RECOVER_PASSWORD=(byte)0x23;

    public static final byte SYS_DATA_REALTIME=(byte)0x24;

    //0xb1CMD_MAIN_POWER_SWITCH主电源开关
    //0xb2CMD_CH_RELAYSWITCH继电器开关
    public static final byte PC_AA=(byte)0xaa;
    public static final byte PRODUCT_S108=(byte)94;
    public static final byte PRODUCT_S208=(byte)95;

    public static final byte PC_BB=(byte)0xbb;
    public static final byte PC_WAIT=(byte)0xae;//等待命令
    public static final byte PC_SHAKE_HANDS=(byte)0xa9;
    public static final byte PC_ALARM=(byte)0xaf;

    public static final byte PC_WRITE_ID=(byte)0xa1;//设置ID
    public static final byte PC_READ_ID=(byte)0xa2;//读ID

    public static final byte PC_WRITE_GROUP=(byte)0xa5;//写组
    public static final byte PC_READ_GROUP=(byte)0xa6;//读组
    public static final byte PC_WRITE_CH=(byte)0xa3;//写通道
    public static final byte PC_READ_CH=(byte)0xa4;//读通道
    public static final byte PC_DC_GROUP=(byte)0xa8;
    public static final byte PC_DR_GROUP=(byte)0xa7;

    public static final byte PC_REMOTE=(byte)0xd0;//遥控器编码
    public static final byte PC_REMOTE_EXIT=(byte)0xd1;//遥控器退出

    public static final byte DATA_TYPE_MUSIC=(byte)0x01;
    public static final byte DATA_TYPE_CHRELAY=(byte)0x02;//路数,开关
    public static final byte DATA_TYPE_EFF=(byte)0x03;

    public static final byte DATA_TYPE_OUT=(byte)0x04;
    public static final byte DATA_TYPE_USERNAME=(byte)0x05;
    public static final byte DATA_TYPE_SYSTEM=(byte)0x06;
    public static final byte DATA_TYPE_EQBYPASS=(byte)0x07;

    public static final byte DATA_TYPE_WIFI_CONF=(byte)0x09;

    public static final byte DATA_TYPE_OUT_FIR=(byte)0x0c;
    public static final byte DATA_TYPE_MODE=(byte)0x0d;

    /**
     * Capacity of buf; WriteDataEx also writes the checksum and end byte at buf[len] and
     * buf[len+1], so a payload must leave two spare bytes.
     */
    public static final int BUFFER_LENGHT=4096;
    public static final byte DATA_ID_MODESAVE	=	0;
    public static final byte DATA_ID_MODELOAD	=	1;

    public static final byte DATA_ID_CASCADE_SWITCH	=	1;

    public static final byte DATA_ID_LANGUGE	=	2;

    public static final byte _SYS_LICENSE=(byte)0x0a;
    public static final byte _SYS_PASSWORD=(byte)0x0b;

    /**
     * Frame size with an empty payload: 10 header bytes, 2 length bytes, the checksum and the end
     * byte. getByteArray allocates MSGFILE_LEN+len, which relies on ShortToByteArray yielding
     * exactly two bytes.
     */
    public static final short MSGFILE_LEN=	(short)14;	//协议最小包

    /**
     * Written into every header that WriteData stages; WriteDataEx fills payloads from DefData's
     * channel and system state only when product equals this value.
     */
    public static final byte PRODUCT_S214=(byte)96;

    public static final int CH_MAX_214_NUM=14;

    public static final int CH_MAX_108_NUM=8;


    public void setProduct(byte product) {
        this.product = product;
    }

    public byte getProduct() {
        return product;
    }

    /**
     * Static, so every MsgData shares one converter.
     */
    public static DataTypeTransform Transform = new DataTypeTransform();
    // sent frame len = FileLength +14

    private byte head[]=new byte[3];
    private byte device;//设备地址
    private byte product;
    private byte frametype;
    private byte datatype;
    private byte user;
    private byte ch;
    private byte id;
    /**
     * Payload byte count, set by setBuf or by WriteDataEx; it sets both the frame size and the
     * range of the checksum loop.
     */
    private short len;
    private byte buf[]=new byte[BUFFER_LENGHT];
    private byte sum;
    private byte end;
    /**
     * 1 from a WriteData call until a send succeeds, then 0; a failed or skipped send leaves it at
     * 1.
     */
    private int sendStatus;

    public MsgData(){
        // The three 'Z' bytes and the 0xaa end byte are not changed after construction.
        head[0]='Z';
        head[1]='Z';
        head[2]='Z';
        device=0;
        product=0;
        frametype=0;
        datatype=0;
        user=0;
        ch=0;
        id=0;
        len=0;
        sum=0;
        end=(byte)0xaa;
    }

    public void setFrametype(byte frametype) {
        this.frametype = frametype;
    }
    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public byte[] getByteArray() {
        // Example: len 1 gives a 15-byte frame, with the payload at index 12, the checksum at 13
        // and the end byte at 14.
        byte[] msgbuff = new byte[MSGFILE_LEN+len];
        msgbuff[0] = head[0];
        msgbuff[1] = head[1];
        msgbuff[2] = head[2];
        msgbuff[3] = device;
        msgbuff[4] = product;
        msgbuff[5] = frametype;
        msgbuff[6] = datatype;
        msgbuff[7] = user;
        msgbuff[8] = ch;
        msgbuff[9] = id;
        // The byte order of the length field is whatever ShortToByteArray produces; the checksum
        // does not depend on it, because XOR gives the same result in either order.
        byte bWH[]=Transform.ShortToByteArray(len);
        System.arraycopy(bWH, 0, msgbuff, 10, bWH.length);
        int EndPos=10+bWH.length;
        for(int i=0;i<this.len;i++){
            msgbuff[EndPos++] = buf[i];
        }
        // The checksum is recomputed here from the current fields, and only the first len bytes of
        // buf are copied, so anything stored beyond them is not sent.
        sum = CheckFileData();
        msgbuff[EndPos++]=sum;
        msgbuff[EndPos++]=end;

        return msgbuff;
    }

    /**
     * XOR of every byte from the first 'Z' through the last payload byte, with the end byte left
     * out; since XOR cancels in pairs, the three 'Z' bytes contribute a single 0x5A.
     */
    public byte CheckFileData(){
        byte bCheckSum=0;
        bCheckSum=(byte)(bCheckSum ^ head[0]);
        bCheckSum=(byte)(bCheckSum ^ head[1]);
        bCheckSum=(byte)(bCheckSum ^ head[2]);
        bCheckSum=(byte)(bCheckSum ^ device);
        bCheckSum=(byte)(bCheckSum ^ product);
        bCheckSum=(byte)(bCheckSum ^ frametype);
        bCheckSum=(byte)(bCheckSum ^ datatype);
        bCheckSum=(byte)(bCheckSum ^ user);
        bCheckSum=(byte)(bCheckSum ^ ch);
        bCheckSum=(byte)(bCheckSum ^ id);


        // Both halves of the 16-bit length are folded in, so a length of 0x0102 contributes 0x01 ^
        // 0x02 = 0x03.
        bCheckSum=(byte)(bCheckSum ^ ((len>>8 )& 0xff));

        bCheckSum=(byte)(bCheckSum ^ (len& 0xff));
        for(int i=0;i<len;i++){
            bCheckSum=(byte)(bCheckSum ^ buf[i]);
        }
        return bCheckSum;

    }

    //sendheadFrame
    public int WriteData(byte device,byte frametype,byte datatype,byte user,byte ch,byte id){
        // Only stores the header and forces product to PRODUCT_S214; nothing is sent and the
        // payload is untouched until WriteDataEx runs. It returns 1 in every case.
        this.device=device;
        this.product=PRODUCT_S214;
        this.frametype=frametype;
        this.datatype=datatype;
        this.user=user;
        this.ch=ch;
        this.id=id;
        this.sendStatus = 1;
        return 1;
    }
    //sendheadFrame
    public int WriteData108(byte device,byte product,byte frametype,byte datatype,byte user,byte ch,byte id){
        // Same as WriteData but keeps the caller's product code, which sends WriteDataEx down its
        // non-S214 branch unless that code is PRODUCT_S214.
        this.device=device;
        this.product=product;
        this.frametype=frametype;
        this.datatype=datatype;
        this.user=user;
        this.ch=ch;
        this.id=id;
        this.sendStatus = 1;
        return 1;
    }
    /**
     * A null array leaves len and buf unchanged. A non-null one overwrites the first length bytes
     * and sets len, so an empty array gives len 0. An array longer than BUFFER_LENGHT throws
     * ArrayIndexOutOfBoundsException during the copy.
     */
    public void setBuf(byte[] bytes){
        if(bytes!=null) {
            len=(short) bytes.length;
            for(int i=0;i<len;i++) {
                buf[i] = bytes[i];
            }
        }
    }

    /**
     * Fills the payload for the staged header from DefData, then checksums, serializes and sends
     * the frame. When no branch below matches, len and buf keep what setBuf or the previous call
     * left, so a payload supplied by the caller goes out unchanged. It returns 1 whether or not
     * the send worked; read sendStatus instead.
     */
    public int WriteDataEx(){
        if(product==PRODUCT_S214){
            if(frametype==PC_WRITE_ID){
                if(datatype==DATA_TYPE_MUSIC) { //通道控制
                    // Bit ch of DefData.nSendChData marks a channel to be sent with its status
                    // flipped. The status is toggled only long enough to serialize the options and
                    // then restored, so DefData itself ends unchanged. For example, nSendChData
                    // 0b0100 with ch 2 has the bit set.
                    if((short)((DefData.nSendChData>>ch)&0x01)>0){
                        byte status = DefData.ChData[ch].getStatus();
                        DefData.ChData[ch].setStatus ((byte)(0==status?1:0));
                        byte[] byOptions=DefData.ChData[ch].OptionToByteArray();
                        len=(short)0x08;
                        for(int i=0;i<this.len;i++) {
                            // Eight bytes are taken from the serialized options starting at id*8,
                            // so id 2 sends bytes 16 to 23.
                            buf[i] =byOptions[id*0x08+i]; //发送选中的8路
                        }
                        DefData.ChData[ch].setStatus (status);
                    }else{
                        byte[] byOptions=DefData.ChData[ch].OptionToByteArray();
                        len=(short)0x08;
                        for(int i=0;i<this.len;i++) {
                            buf[i] =byOptions[id*0x08+i]; //发送选中的8路
                        }
                    }
                }
                else if(datatype==DATA_TYPE_SYSTEM)
                {//系统控制
                    // Each system id handled here sends one byte copied from DefData.SysData; any
                    // other id leaves len and buf as they were.
                    if (id == SYS_DATA_POWERON)
                    {
                        len = (short)1;
                        buf[0] = DefData.SysData.getPower_on();
                    }
                    else if (id == SYS_DATA_DEVICE_ID)
                    {   //设置devid
                        len = (short)1;
                        buf[0] = DefData.SysData.getDeviceid();
                    }
                    else if (id == SYS_DATA_LANGUAGE)
                    {   //设置language
                        len = (short)1;
                        buf[0] = DefData.SysData.getLanguage();
                    }
                    else if (id == SYS_DATA_ONOFFSTATUS)
                    {   //设置开关机
                        len = (short)1;
                        if(DefData.SysData.getOnoffstatue()==0)
                            buf[0] = 1;//置开
                        else
                            buf[0] = 0;//置关
                    }
                    else if(id == SYS_DATA_CASCADE) //级联
                    {
                        len = (short)1;
                        buf[0] = DefData.SysData.getCascade();
                    }
                    else if(id == SYS_DATA_PROTECTMODE)
                    {
                        len = (short)1;
                        buf[0] = DefData.SysData.getProtectmode();
                    }
                    else if(id == SYS_DATA_CURRENTPROTECTMODE)
                    {
                        len = (short)1;
                        buf[0] = DefData.SysData.getCurrentprotectmode();
                    }
                    else if(id == SYS_DATA_TIMESWITCHFLAG)
                    {
                        len = (short)1;
                        buf[0] = DefData.SysData.getTimeSwitchFlag();
                    }
                }
                else if(datatype==DATA_TYPE_CHRELAY) { //继电器
                    len=(short)1;
                    // The relay payload is the inverse of DefData.RelayStatus[ch]: 0 sends 1, and
                    // any other value sends 0.
                    if(DefData.RelayStatus[ch]==0){
                        buf[0]=1;//置开
                    }else{
                        buf[0]=0;//置关
                    }
                }
            }
        }
        else{
            // Products other than S214 are driven by the CMD_ frame types and read their state
            // from SysData108 and Mode instead of SysData and RelayStatus.
            if(frametype==CMD_MAIN_POWER_SWITCH){ //总电源
                    len=(short)1;
                    if(DefData.SysData108.getOnoffstatue()==0){
                        buf[0]=1;//置开
                    }else{
                        buf[0]=0;//置关
                    }
            }else{
                if(frametype==CMD_CH_RELAYSWITCH){ //继电器
                    len=(short)1;
                    if(DefData.Mode.getChannelStatue(ch)==0){
                        buf[0]=1;//置开
                    }else{
                        buf[0]=0;//置关
                    }
                }else{
                    if(frametype==CMD_SYSTEM_SETTING){
                        // Only id 3 fills a payload here, with the device ID from SysData108;
                        // other ids keep the existing len and buf.
                        if(id== 3)
                        {   //设置devid
                            len = (short)1;
                            buf[0] = DefData.SysData108.getDeviceid();
                        }
                    }
                }

            }
        }

        // These writes place the checksum and end byte after the payload in buf. getByteArray does
        // not read them and appends its own, but they still need len to be at most BUFFER_LENGHT
        // minus 2.
        sum = CheckFileData();
        buf[len]=sum;
        buf[len+1]=end;
        if(frametype==CMD_MODE_DATA)
            System.out.println("发送数据"+"frametype="+frametype+"user="+user+"\n");
        byte[] temp = getByteArray();
        // sendStatus drops to 0 only when a client exists and sendMessage reports more than zero;
        // with a null client the send is skipped entirely.
        if((null != ManageClientConServer.clent)&&(ManageClientConServer.clent.sendMessage(temp)>0)) //send success
        {
            sendStatus = 0;
        }
        return 1;
    }
}
