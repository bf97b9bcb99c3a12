/*
 * Turns a raw earphone status packet into a map and fires it to the Weex page as the global event
 * "statusEvt". Indexes 1 to 10 are always decoded. Each later block is added only when the array
 * reaches its highest index, so shorter packets simply carry fewer keys. The device address, the
 * name and the two algorithm-flag maps are added last, just before the event fires. Arrays of 11
 * bytes or fewer produce no event at all.
 */
package com.elmelix.bluetoothsdk.util;

import com.taobao.weex.WXSDKInstance;

import java.util.HashMap;
import java.util.Map;

public class statusUtils {

    /**
     * Byte 0 is never read. Nothing is returned, so the decoded result reaches the page only
     * through the fired event.
     */
    public static void setStatus(byte[] bytes,String address,String deviceName,WXSDKInstance mWXSDKInstance) {
        // Index 10 is the last byte read without a further length check, so the length must exceed
        // 10 before any decoding runs.
        if (bytes.length > 10) {
                Map<String, Object> msg = new HashMap<>();
                Map<String, Object> algorithm_status_l = new HashMap<>();
                // These two maps stay empty unless the packet reaches index 40, but they are still
                // put into every message.
                Map<String, Object> algorithm_status_r = new HashMap<>();
                //解析数据....
                msg.put("status", 200);
                msg.put("msg", "耳机状态获取成功");
                // Each ear byte maps 0, 1, 2 or 3, and 4 to a label, with 2 and 3 sharing one
                // label; any other value leaves the key out of the message.
                if (bytes[1] == (byte) 0){
                    msg.put("L_To_Ear", "UNKNOWN");
                }
                if (bytes[1] == (byte) 1){
                    msg.put("L_To_Ear", "入盒");
                }
                if (bytes[1] == (byte) 2 || bytes[1] == (byte) 3){
                    msg.put("L_To_Ear", "出盒");
                }
                if (bytes[1] == (byte) 4){
                    msg.put("L_To_Ear", "入耳");
                }
                //右耳状态
                if (bytes[2] == (byte) 0){
                    msg.put("R_To_Ear", "UNKNOWN");
                }
                if (bytes[2] == (byte) 1){
                    msg.put("R_To_Ear", "入盒");
                }
                if (bytes[2] == (byte) 2 || bytes[2] == (byte) 3){
                    msg.put("R_To_Ear", "出盒");
                }
                if (bytes[2] == (byte) 4){
                    msg.put("R_To_Ear", "入耳");
                }
                //左透明详情
                if (bytes[3] == (byte) 0){
                    msg.put("L_Transparent", false);
                }
                if (bytes[3] == (byte) 1){
                    msg.put("L_Transparent", true);
                }
                //右透明详情
                if (bytes[4] == (byte) 0){
                    msg.put("R_Transparent", false);
                }
                if (bytes[4] == (byte) 1){
                    msg.put("R_Transparent", true);
                }
                //助听器详情
                if (bytes[5] == (byte) 0){
                    msg.put("L_Hearing_aid", false);
                }
                if (bytes[5] == (byte) 1){
                    msg.put("L_Hearing_aid", true);
                }
                // As with the earlier flags, each of these bytes sets its key only for 0 or 1, and
                // any other value omits the key.
                if (bytes[6] == (byte) 0){
                    msg.put("R_Hearing_aid", false);
                }
                if (bytes[6] == (byte) 1){
                    msg.put("R_Hearing_aid", true);
                }
                if (bytes[7] == (byte) 0){
                    msg.put("L_ANC", false);
                }
                if (bytes[7] == (byte) 1){
                    msg.put("L_ANC", true);
                }
                if (bytes[8] == (byte) 0){
                    msg.put("R_ANC", false);
                }
                if (bytes[8] == (byte) 1){
                    msg.put("R_ANC", true);
                }
                // Java bytes are signed, so a raw battery value of 128 or more reads as negative
                // and is reported as 0. For example, 0x9C reads as -100 and gives 0, while 0x64
                // gives 100.
                if (bytes[9] >= (byte) 0){
                    msg.put("L_Battery", bytes[9]);
                }else {
                    msg.put("L_Battery", 0);
                }
                if (bytes[10] >= (byte) 0){
                    msg.put("R_Battery", bytes[10]);
                }else {
                    msg.put("R_Battery", 0);
                }
                // L/R Voltage 左右电压
                if (bytes.length > 14) {
                    // Bytes 11 and 12 (then 13 and 14) are handed to byte2Short as a pair in index
                    // order, and the returned value is stored as is.
                    msg.put("voltageL", hex_string_byte_util.byte2Short(new byte[]{bytes[11],bytes[12]}));
                    msg.put("voltageR", hex_string_byte_util.byte2Short(new byte[]{bytes[13],bytes[14]}));
                }

              if (bytes.length > 16) {
                  //L/R Volume
                  msg.put("L_Volume", bytes[15]);
                  msg.put("R_Volume", bytes[16]);
              }else {
                  // Packets that do not reach index 16 still get a volume of 15 for each ear, so
                  // both volume keys are present in every event.
                  msg.put("L_Volume", 15);
                  msg.put("R_Volume", 15);
              }
            //L/R DeNoise 左右降噪
            if (bytes.length > 18) {
                msg.put("L_DeNoise", bytes[17]);
                msg.put("R_DeNoise", bytes[18]);
            }
            //L/R Scene 左右场景
            if (bytes.length > 20) {
                msg.put("L_Scene", bytes[19]);
                msg.put("R_Scene", bytes[20]);
            }
            //WRDC Auto
            if (bytes.length > 22) {
                // WRDC_Auto is false only when both bytes are zero; a nonzero value in either byte
                // makes it true.
                if (bytes[21] == (byte)0 && bytes[22]== (byte)0){
                    msg.put("WRDC_Auto", false);
                }else {
                    msg.put("WRDC_Auto", true);
                }
            }
            //Battery Box 电池盒电量
            if (bytes.length > 25) {
                // Indexes 23 to 25 share one length check, so a packet that reaches 23 or 24 but
                // not 25 gets none of these three keys.
                msg.put("Battery_Box", bytes[23]);
                //L/R Link 左右连接方式
                msg.put("L_Link", bytes[24]);
                msg.put("R_Link", bytes[25]);
            }
            //opposite ear status 对耳状态
            if (bytes.length > 26) {
                msg.put("opposite_ear_status", bytes[26]);
            }
            //opposite ear address 对耳地址
            if (bytes.length > 32) {
                // The six bytes become a hex string, and the regex appends a colon after every two
                // characters. The trailing colon is cut on the next line, so a hex string such as
                // A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6.
                String result = hex_string_byte_util.bytesToHex(new byte[]{bytes[27],bytes[28],bytes[29],bytes[30],bytes[31],bytes[32]}).replaceAll("(.{2})", "$1" + ":");
                msg.put("opposite_ear_address", result.substring(0,result.length()-1));
            }
                //算法  L/R algorithm  33~40
                if (bytes.length > 40) {
                    // Bytes are joined from the highest index down, and each byte's bit string is
                    // reversed first. Position i of the resulting array is read as flag
                    // algorithm_names[i].
                    String Algorithm_l = new StringBuffer(hex_string_byte_util.getBit(bytes[36])).reverse().toString() + new StringBuffer(hex_string_byte_util.getBit(bytes[35])).reverse().toString() + new StringBuffer(hex_string_byte_util.getBit(bytes[34])).reverse().toString() + new StringBuffer(hex_string_byte_util.getBit(bytes[33])).reverse().toString();
                    String Algorithm_r = new StringBuffer(hex_string_byte_util.getBit(bytes[40])).reverse().toString() + new StringBuffer(hex_string_byte_util.getBit(bytes[39])).reverse().toString() + new StringBuffer(hex_string_byte_util.getBit(bytes[38])).reverse().toString() + new StringBuffer(hex_string_byte_util.getBit(bytes[37])).reverse().toString();
                    int[] int_arr_l = hex_string_byte_util.stringToIntArr(Algorithm_l);
                    int[] int_arr_r = hex_string_byte_util.stringToIntArr(Algorithm_r);
                    String[] algorithm_names = {"VAD","STERO","AFC","COH","NS","AI_NS","HOWLING","WDRC","WDRC_LINEAR","SPK_AS_REFERENCE","REST","WDRC_BYPASS","MIC_VOLUME","MIC_AGC","AGC_NOISE_BASE","MIX","AFC_ON_LINEAR","WDRC_RAMP","MIX_PENDING","LINER_EQ_DIS","SELF_VAD_1","LOUD_SUP","SWAP_FREQ_FORWARD","SWAP_FREQ_BACKWARD","ALG_SIMP_DUAL"};
                    // Only the first 25 positions of each array are read, one per name in the
                    // order of algorithm_names. A 1 makes that flag true and any other value makes
                    // it false.
                    for (int i=0;i< algorithm_names.length;i++){
                        algorithm_status_l.put(algorithm_names[i],int_arr_l[i] == 1);
                        algorithm_status_r.put(algorithm_names[i],int_arr_r[i] == 1);
                    }
                }
                // The left connection flag compares byte 45's hex text with "A5", and it is false
                // when the packet does not reach that byte.
                if (bytes.length > 45) {
                    //isConnectL 左耳是否连接
                    msg.put("isConnectL", hex_string_byte_util.bytesToHex(new byte[]{bytes[45]}).equals("A5"));
                }else {
                    msg.put("isConnectL", false);
                }
                //  FD
            if (bytes.length > 46) {
                msg.put("FD", bytes[46]);
            }
                //左右耳的版本号
            if (bytes.length > 54) {
                msg.put("L_Ver", bytes[50] + "." + bytes[49] + "." + bytes[48] + "." + bytes[47]);
                msg.put("R_Ver", bytes[54] + "." + bytes[53] + "." + bytes[52] + "." + bytes[51]);
            }
                //遥控器状态
            if (bytes.length > 55) {
                // Only the value 1 counts as on; every other byte value gives false.
                msg.put("remote_mic_status", bytes[55] == (byte) 1);
            }
                //rssi 信号强度
            if (bytes.length > 56) {
                msg.put("rssi", bytes[56]);
            }
            //L/R Wear  左右佩戴
            if (bytes.length > 58) {
                msg.put("L_Wear", bytes[57]);
                msg.put("R_Wear", bytes[58]);
            }
            // These four keys are added to every fired event, whatever the packet length.
            msg.put("address", address);
            msg.put("name", deviceName);
            msg.put("algorithm_status_l", algorithm_status_l);
            msg.put("algorithm_status_r", algorithm_status_r);
            // Pages must listen for the global event name statusEvt to receive this map.
            mWXSDKInstance.fireGlobalEventCallback("statusEvt", msg);
        }
    }

}
