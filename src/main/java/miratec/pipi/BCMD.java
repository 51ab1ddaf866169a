/*
 * Defines eight command codes, 0xA0 through 0xA7, as int constants and lets callers check whether
 * an int is one of them. isBCMDCommand builds a fresh list through GetCMDAL on each call and scans
 * it in order.
 */
package miratec.pipi;

import java.util.ArrayList;

public class BCMD
{
    public static final int CMD_Get_CurrentHT = 0xA0;
    public static final int CMD_Get_HistoryT = 0xA1;
    public static final int CMD_Get_HistoryH = 0xA2;
    public static final int CMD_Get_BattVolt = 0xA3;
    public static final int CMD_Set_RecMode = 0xA4;
    public static final int CMD_Get_DevInfo = 0xA5;
    public static final int CMD_Get_SerialNo = 0xA6;
    public static final int CMD_Get_DiperID = 0xA7;

    /**
     * Returns a new list on each call, in ascending code order.
     */
    public static ArrayList<Integer> GetCMDAL()
    {
        ArrayList<Integer> CMD =new ArrayList<Integer>();
        CMD.add(BCMD.CMD_Get_CurrentHT);         //A0
        CMD.add(BCMD.CMD_Get_HistoryT);
        CMD.add(BCMD.CMD_Get_HistoryH);
        CMD.add(BCMD.CMD_Get_BattVolt);
        CMD.add(BCMD.CMD_Set_RecMode);
        CMD.add(BCMD.CMD_Get_DevInfo);
        CMD.add(BCMD.CMD_Get_SerialNo);
        CMD.add(BCMD.CMD_Get_DiperID);
        return CMD;
    }
    public static boolean isBCMDCommand(int cmd){
        ArrayList<Integer> cmds=BCMD.GetCMDAL();
        for (Integer i:cmds){
            // The Integer is unboxed, so this compares values: 0xA3 (163) matches, while 0xA8
            // falls through to false.
            if (i==cmd){
                return true;
            }
        }
        return false;
    }
}
