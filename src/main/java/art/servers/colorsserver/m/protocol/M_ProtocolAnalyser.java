/*
 * Decodes reply frames from a traffic controller and its subcontrollers into the status, realtime,
 * alarm and detector models, and turns table-recording error bits into readable text. Most
 * analysers rewind the message, skip bytes up to STX, compare the address byte with the expected
 * controller, check the function code and then read fields masked to 7 bits with 0x7F. A wrong
 * address throws ServerException, while an unexpected function code makes most analysers return
 * without changing anything. Table reads go through analyseReadTable, which routes by address and
 * function to helpers that copy the raw frame, minus its function byte, into a byte list. All
 * members are static, and the date formats are class-wide fields shared by every caller.
 */
package art.servers.colorsserver.m.protocol;

import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeCountingDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeGroup;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimePresenceDetector;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.library.model.devices.colors.controller.M.status.M_ControllerStatusGroup;
import art.library.model.devices.etd.EtdStatus;
import art.library.model.devices.etd.status.EtdStatusLane;
import art.library.utils.common.TimeUtils;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no per-call state: each method works on the M_Message it receives, and the analysers that
 * start with reset() can be called on the same message in any order.
 */
public class M_ProtocolAnalyser {
    private static SimpleDateFormat sdhm=new SimpleDateFormat("HH:mm");
    /**
     * Used for the plan start time; with no date in the pattern, SimpleDateFormat parses onto 1
     * January 1970 in the default time zone, so the result is a time-of-day value in milliseconds
     * rather than an absolute instant.
     */
    private static SimpleDateFormat sdh=new SimpleDateFormat("HH:mm:ss");
    /**
     * Used for the controller clock; parsing uses the JVM default time zone and SimpleDateFormat's
     * default lenient mode.
     */
    private static SimpleDateFormat sdfh=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Single-byte frame markers and replies; STX, ETX, ACK and NACK match the ASCII control codes
     * of the same names, and bytes returned by readByte are compared with them directly.
     */
    public static final int STX=2;
    public static final int ETX=3;
    public static final int ACK=6;
    public static final int NACK=21;
    public static final int EOB12=10;
    public static final int EOB14=12;
    public static final int EOB15=13;

    /**
     * True when the frame is a full-table reply (function 32) or a partial-table reply (function
     * 33) addressed from the given controller for the given table code. No STX anywhere in the
     * message gives false rather than an exception.
     */
    public static boolean isReadTableMessage(M_Message message, int controller, int tableCode) throws Exception {
        message.reset();

        //Search for STX (0x02)
        try{
            // readByte throws once the data runs out, so the catch below turns "no STX found" into
            // a false result.
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            return false;
        }

        // Address and function are 7-bit fields, so the high bit is masked off before comparing.
        int controllerReaded=message.readByte() & 0x7F;
        int function=message.readByte() & 0x7F;

        if (controller==controllerReaded && function==32){
            int tableCodeRead = message.readByte() & 0x7F;
            if (tableCode==tableCodeRead) return true;
        }

        // In a function 33 reply the block number sits between the function and the table code, so
        // the table code is read one byte later than in a function 32 reply.
        if (controller==controllerReaded && function==33){
            int blockNumber=message.readByte() & 0x7F;
            int tableCodeRead = message.readByte() & 0x7F;
            if (tableCode==tableCodeRead) return true;
        }

        return false;
    }

    /**
     * Same test as isReadTableMessage but accepts only partial-table replies (function 33), so a
     * full-table reply for the same table gives false.
     */
    public static boolean isReadPartialTableMessage(M_Message message, int controller, int tableCode) throws Exception {
        message.reset();

        //Search for STX (0x02)
        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            return false;
        }

        int controllerReaded=message.readByte() & 0x7F;
        int function=message.readByte() & 0x7F;

        if (controller==controllerReaded && function==33){
            int blockNumber=message.readByte() & 0x7F;
            int tableCodeRead = message.readByte() & 0x7F;
            if (tableCode==tableCodeRead) return true;
        }

        return false;
    }

    /**
     * The check is made against the byte at the current read position, which it consumes.
     */
    public static boolean isACKMessage(M_Message message) throws Exception {
        // The byte is compared unmasked, so only an exact value of 6 counts as ACK.
        return message.readByte()==ACK;
    }

    /**
     * Rewinds first, so it reads the first byte even after isACKMessage or the recording checks.
     */
    public static boolean isNACKMessage(M_Message message) throws Exception {
        message.reset();
        return message.readByte()==NACK;
    }

    /**
     * Does not rewind or search for STX: the very next byte read must be STX, so the read position
     * has to be at the start of the frame when this is called.
     */
    public static boolean isStartRecordingResponse(M_Message message) throws Exception {
        if (message.readByte()!=STX) return false;

        // The address is consumed without comparing it, so a reply from any controller is
        // accepted.
        message.readByte(); //Id

        // Function code 25 gives true; any other code gives false, with three bytes consumed
        // either way.
        int function=message.readByte() & 0x7F;
        if (function==25) return true;

        return false;
    }

    /**
     * Same position rule as isStartRecordingResponse, but matches function code 26.
     */
    public static boolean isEndRecordingResponse(M_Message message) throws Exception {
        if (message.readByte()!=STX) return false;

        message.readByte(); //Id

        int function=message.readByte() & 0x7F;
        if (function==26) return true;

        return false;
    }

    /**
     * Handles a function 17 reply, filling the realtime plan, phase, cycle, adjust and start time
     * and copying the plan into the status object. It reads colorsMode, which
     * analyseCurrentStateResponse sets from a function 20 reply, so that reply has to be analysed
     * first for this branch choice to reflect the current mode.
     */
    public static void analyseCurrentPlanResponse(M_ControllerStatusSubcontroller m_controllerStatusSubcontroller, M_ControllerRealtimeSubcontroller m_controllerRealtimeSubcontroller, M_Message message, int subcontroller) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=subcontroller) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        // A reply with another function code leaves both objects unchanged.
        if (function!=17) return; //Not a corresponding message

        // Any mode other than 2 clears cycle, adjust, phase and start time but leaves the realtime
        // and status plan numbers as they were.
        if (m_controllerStatusSubcontroller.colorsMode!=2){
            m_controllerRealtimeSubcontroller.cycle=0;
            m_controllerRealtimeSubcontroller.adjust=0;
            m_controllerRealtimeSubcontroller.phase=0;
            m_controllerRealtimeSubcontroller.startTimestamp=0;
        }else{
            // A short frame makes readByte throw partway through; the empty catch drops that, so
            // fields assigned before the failure keep their new values and the rest keep the old
            // ones.
            try {
                m_controllerRealtimeSubcontroller.plan = message.readByte() & 0x7F;
                int hour = message.readByte() & 0x7F;
                int minute = message.readByte() & 0x7F;
                int second = message.readByte() & 0x7F;
                m_controllerRealtimeSubcontroller.phase = message.readByte() & 0x7F;
                // The cycle spans two 7-bit bytes, high byte first: bytes 3 and 20 give 3*128+20 =
                // 404. The left operand is read first, as Java evaluates left to right.
                m_controllerRealtimeSubcontroller.cycle = ((message.readByte() & 0x7F) << 7) + (message.readByte() & 0x7F);
                m_controllerRealtimeSubcontroller.adjust = message.readByte() & 0x7F;
                String time = String.format("%02d:%02d:%02d", hour, minute, second);
                // Hour 7, minute 5, second 9 are formatted as "07:05:09" and parsed into that time
                // of day on the epoch date.
                m_controllerRealtimeSubcontroller.startTimestamp = sdh.parse(time).getTime();
                // This is the last statement in the try, so the status plan changes only when
                // every field of the reply was read.
                m_controllerStatusSubcontroller.plan = m_controllerRealtimeSubcontroller.plan;
            }catch(Exception e){
            }
        }
    }

    /**
     * Handles a function 52 reply of four alarm bytes, each carrying up to seven flags, sets one
     * named alarm per flag and returns a weighted score. A reply with another function code
     * returns 0 without touching any alarm, the same value as a reply with none of the scored bits
     * set.
     */
    public static int analyseAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=52) return 0; //Not a corresponding message

        int alarms1=message.readByte() & 0x7F;
        int alarms2=message.readByte() & 0x7F;
        int alarms3=message.readByte() & 0x7F;
        int alarms4=message.readByte() & 0x7F;

        // Each bit maps to one alarm name; every call takes its own System.currentTimeMillis(), so
        // timestamps within one reply can differ by a millisecond or more.
        m_controller.setAlarm("alarm_incompatibility", (alarms1 & 0x01) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_sincronization", (alarms1 & 0x02) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_transmission", (alarms1 & 0x04) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_damaged_group", (alarms1 & 0x08) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_blown_lamp", (alarms1 & 0x10) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_damage_detector", (alarms1 & 0x20) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_open_door", (alarms1 & 0x40) != 0, System.currentTimeMillis());

        m_controller.setAlarm("alarm_manual_control", (alarms2 & 0x01) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_autotest", (alarms2 & 0x02) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_reset", (alarms2 & 0x04) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_clock", (alarms2 & 0x08) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_temperature", (alarms2 & 0x10) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_data_checksum", (alarms2 & 0x20) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_voltage", (alarms2 & 0x40) != 0, System.currentTimeMillis());

        // Only the three low bits of the third byte are mapped; its other bits are not read.
        m_controller.setAlarm("alarm_local_recording", (alarms3 & 0x01) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_remote_recording", (alarms3 & 0x02) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_incorrect_access", (alarms3 & 0x04) != 0, System.currentTimeMillis());

        m_controller.setAlarm("alarm_programmed_1", (alarms4 & 0x01) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_programmed_2", (alarms4 & 0x02) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_programmed_3", (alarms4 & 0x04) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_programmed_4", (alarms4 & 0x08) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_programmed_5", (alarms4 & 0x10) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_programmed_6", (alarms4 & 0x20) != 0, System.currentTimeMillis());
        m_controller.setAlarm("alarm_programmed_7", (alarms4 & 0x40) != 0, System.currentTimeMillis());

        // Weights: incompatibility bit adds 4, damaged-group bit adds 2, blown-lamp bit adds 1.
        // For example alarms1 = 0x19 (bits 0x01, 0x08 and 0x10) gives 7, and alarms1 = 0x09 gives
        // 6.
        int result=0;

        if ((alarms1 & 0x01)!=0) result+=4;
        if ((alarms1 & 0x08)!=0) result+=2;
        if ((alarms1 & 0x10)!=0) result++;

        return result;
    }

    /**
     * Handles a function 53 reply listing (group, lamp bits) pairs up to the end of the message.
     * Each listed group gets its red, yellow and green blown flags from bits 0x01, 0x02 and 0x04,
     * unknown groups are added to lgroup, and groups not listed have all three flags cleared.
     */
    public static void analyseBlownLampsAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=53) return; //Not a corresponding message

        HashMap<Integer, Integer> hgroupsAlarms=new HashMap<>();

        // Pairs are read two bytes at a time; an unpaired trailing byte makes the second readByte
        // throw out of the method after earlier groups were already updated, and the final reset
        // loop is then skipped.
        while(!message.eof()){
            int group=message.readByte() & 0x7F;
            int lampAlarms=message.readByte() & 0x7F;

            //Search into group alarms
            boolean found=false;
            for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup){
                // There is no break, so if lgroup holds the same group number more than once,
                // every copy gets the same flags.
                if (statusGroup.number==group){
                    found=true;
                    // The map is used only as a set of the group numbers present in this reply;
                    // the value is never read.
                    hgroupsAlarms.put(new Integer(group), new Integer(group));
                    if ((lampAlarms & 0x01)!=0) statusGroup.redOutputBlown=1; else statusGroup.redOutputBlown=0;
                    if ((lampAlarms & 0x02)!=0) statusGroup.yellowOutputBlown=1; else statusGroup.yellowOutputBlown=0;
                    if ((lampAlarms & 0x04)!=0) statusGroup.greenOutputBlown=1; else statusGroup.greenOutputBlown=0;
                }
            }

            //If didn't found, create new item
            if (!found){
                // A new group gets only its number and the blown flags; every other field keeps
                // its default.
                M_ControllerStatusGroup statusGroup=new M_ControllerStatusGroup();
                statusGroup.number=group;
                hgroupsAlarms.put(new Integer(group), new Integer(group));
                if ((lampAlarms & 0x01)!=0) statusGroup.redOutputBlown=1; else statusGroup.redOutputBlown=0;
                if ((lampAlarms & 0x02)!=0) statusGroup.yellowOutputBlown=1; else statusGroup.yellowOutputBlown=0;
                if ((lampAlarms & 0x04)!=0) statusGroup.greenOutputBlown=1; else statusGroup.greenOutputBlown=0;
                m_controller.getDeviceStatus().lgroup.add(statusGroup);
            }
        }

        //Check if some group is not in table, for reset alarm for the group
        for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup){
            if (hgroupsAlarms.containsKey(new Integer(statusGroup.number))==false){
                statusGroup.redOutputBlown=0;
                statusGroup.yellowOutputBlown=0;
                statusGroup.greenOutputBlown=0;
            }
        }
    }

    /**
     * Handles a function 54 reply with the same pair layout and update rules as the blown-lamp
     * analyser, but writes the red, yellow and green damaged-output flags instead.
     */
    public static void analyseDamagedGroupAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=54) return; //Not a corresponding message

        HashMap<Integer, Integer> hgroupsAlarms=new HashMap<>();

        // An unpaired trailing byte makes readByte throw after earlier pairs were applied, and the
        // clearing loop below is then skipped.
        while(!message.eof()){
            int group=message.readByte() & 0x7F;
            int outputAlarms=message.readByte() & 0x7F;

            //Search into group alarms
            boolean found=false;
            for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup){
                if (statusGroup.number==group){
                    found=true;
                    hgroupsAlarms.put(new Integer(group), new Integer(group));
                    if ((outputAlarms & 0x01)!=0) statusGroup.redOutputDamaged=1; else statusGroup.redOutputDamaged=0;
                    if ((outputAlarms & 0x02)!=0) statusGroup.yellowOutputDamaged=1; else statusGroup.yellowOutputDamaged=0;
                    if ((outputAlarms & 0x04)!=0) statusGroup.greenOutputDamaged=1; else statusGroup.greenOutputDamaged=0;
                }
            }

            //If didn't found, create new item
            if (!found){
                M_ControllerStatusGroup statusGroup=new M_ControllerStatusGroup();
                statusGroup.number=group;
                hgroupsAlarms.put(new Integer(group), new Integer(group));
                if ((outputAlarms & 0x01)!=0) statusGroup.redOutputDamaged=1; else statusGroup.redOutputDamaged=0;
                if ((outputAlarms & 0x02)!=0) statusGroup.yellowOutputDamaged=1; else statusGroup.yellowOutputDamaged=0;
                if ((outputAlarms & 0x04)!=0) statusGroup.greenOutputDamaged=1; else statusGroup.greenOutputDamaged=0;
                m_controller.getDeviceStatus().lgroup.add(statusGroup);
            }
        }

        //Check if some group is not in table, for reset alarm for the group
        for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup){
            if (hgroupsAlarms.containsKey(new Integer(statusGroup.number))==false){
                statusGroup.redOutputDamaged=0;
                statusGroup.yellowOutputDamaged=0;
                statusGroup.greenOutputDamaged=0;
            }
        }
    }

    /**
     * Handles a function 55 reply of (group, incompatible group) pairs, rebuilding each listed
     * group's incompatibility list and emptying the lists of groups not listed.
     */
    public static void analyseIncompatibilityAlarmsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=55) return; //Not a corresponding message

        HashMap<Integer, M_ControllerStatusGroup> hgroupsIncompatibilities=new HashMap<>();

        while(!message.eof()){
            int group=message.readByte() & 0x7F;
            int groupIncompatible=message.readByte() & 0x7F;

            //Search into group array for speed
            M_ControllerStatusGroup groupIncompatibility=hgroupsIncompatibilities.get(new Integer(group));
            if (groupIncompatibility!=null){
                groupIncompatibility.lincompatibility.add(new Integer(groupIncompatible));
            }else{
                //Search into group alarms
                boolean found=false;
                // With no break, duplicate entries for one group number are all cleared and given
                // the first value, but the map keeps the last one, so later pairs are appended
                // only to that entry.
                for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup){
                    if (statusGroup.number==group){
                        found=true;
                        hgroupsIncompatibilities.put(new Integer(group), statusGroup);
                        statusGroup.lincompatibility.clear();
                        statusGroup.lincompatibility.add(new Integer(groupIncompatible));
                    }
                }

                //If didn't found, create new item
                if (!found){
                    M_ControllerStatusGroup statusGroup=new M_ControllerStatusGroup();
                    statusGroup.number=group;
                    hgroupsIncompatibilities.put(new Integer(group), statusGroup);
                    statusGroup.lincompatibility.clear();
                    statusGroup.lincompatibility.add(new Integer(groupIncompatible));
                    m_controller.getDeviceStatus().lgroup.add(statusGroup);
                }
            }
        }

        //Check if some group is not in table, for reset alarm for the group
        for (M_ControllerStatusGroup statusGroup : m_controller.getDeviceStatus().lgroup){
            if (hgroupsIncompatibilities.containsKey(new Integer(statusGroup.number))==false){
                statusGroup.lincompatibility.clear();
            }
        }
    }

    /**
     * Reads the controller clock from a function 18 reply and stores it as controllerDateTime.
     * Unlike most analysers here, a wrong function code throws ServerException instead of
     * returning quietly.
     */
    public static long analyseCurrentTimeResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        // This message is passed as-is, not through Shared.getMessage like the other errors.
        if (function!=18) throw new ServerException("Incorrect function code");

        try{
            // Field order is weekday, hour, minute, second, day, month and a two-digit year; the
            // weekday byte is read only to advance past it.
            int weekday=message.readByte() & 0x7F;
            int hour=message.readByte() & 0x7F;
            int minute=message.readByte() & 0x7F;
            int second=message.readByte() & 0x7F;
            int day=message.readByte() & 0x7F;
            int month=message.readByte() & 0x7F;
            // The year byte is an offset from 2000, so a byte value of n gives year 2000+n.
            int year=(message.readByte() & 0x7F)+2000;

            String stime=String.format("%02d/%02d/%04d %02d:%02d:%02d", day, month, year, hour, minute, second);
            // SimpleDateFormat is lenient by default, so out-of-range values roll over (month 13
            // becomes January of the next year) rather than failing.
            long timestamp=sdfh.parse(stime).getTime();
            // The inner try keeps the parsed timestamp as the return value even if storing it in
            // the realtime object fails.
            try{
                m_controller.getDeviceRealtime().controllerDateTime=timestamp;
            }catch (Exception e){}
            return timestamp;
        }catch(Exception e){
            return m_controller.getDeviceRealtime().controllerDateTime;
        }
    }

    /**
     * Handles a function 57 reply carrying one status byte per group, in group order starting at
     * 1, and writes tilt and the red, yellow and green output states into the realtime group list,
     * adding groups that are missing.
     */
    public static void analyseCurrentStatusGroupsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=57) return; //Not a corresponding message

        try{
            int group=1;
            // Group numbers come only from byte position, so the n-th byte after the function code
            // always describes group n.
            while (!message.eof()){
                int status=message.readByte() & 0x7F;

                //Search into group array
                boolean found=false;
                for (M_ControllerRealtimeGroup realtimeGroup : m_controller.getDeviceRealtime().lgroup){
                    if (realtimeGroup.number==group){
                        found=true;
                        // Bit 0x40 is tilt; bits 0-1 are red, 2-3 yellow and 4-5 green, two bits
                        // each. A status byte of 0x46 gives tilt 1, red 2, yellow 1 and green 0.
                        if ((status & 0x40)!=0) realtimeGroup.tilt=1; else realtimeGroup.tilt=0;
                        realtimeGroup.redOutputStatus=status & 0x03;
                        realtimeGroup.yellowOutputStatus=(status >> 2) & 0x03;
                        realtimeGroup.greenOutputStatus=(status >> 4) & 0x03;
                    }
                }
                //If didn't found, create new item
                if (!found){
                    M_ControllerRealtimeGroup statusGroup=new M_ControllerRealtimeGroup();
                    statusGroup.number=group;
                    if ((status & 0x40)!=0) statusGroup.tilt=1; else statusGroup.tilt=0;
                    statusGroup.redOutputStatus=status & 0x03;
                    statusGroup.yellowOutputStatus=(status >> 2) & 0x03;
                    statusGroup.greenOutputStatus=(status >> 4) & 0x03;
                    m_controller.getDeviceRealtime().lgroup.add(statusGroup);
                }
                group++;
            }
        }catch(Exception e){
        }
    }

    /**
     * Handles a function 20 reply of four bytes (colors mode, control mode, coordination,
     * operation) and spreads their bits over the subcontroller status fields. There is no catch,
     * so a short frame throws after the fields already set.
     */
    public static void analyseCurrentStateResponse(M_ControllerStatusSubcontroller m_controllerStatusSubcontroller, M_Message message, int subcontroller) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=subcontroller) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=20) return; //Not a corresponding message

        // colorsMode is the value analyseCurrentPlanResponse later tests against 2.
        m_controllerStatusSubcontroller.colorsMode=message.readByte() & 0x7F;
        int controlMode=message.readByte() & 0x7F;
        int coordination=message.readByte() & 0x7F;
        int operation=message.readByte() & 0x7F;


        // The later assignments override the earlier ones, so the highest of bits 0x01, 0x02 and
        // 0x04 wins: controlMode 0x03 gives 2, 0x05 gives 3, and 0 gives 0.
        if ((controlMode & 0x01)==0) m_controllerStatusSubcontroller.planSelection=0;
        if ((controlMode & 0x01)!=0) m_controllerStatusSubcontroller.planSelection=1;
        if ((controlMode & 0x02)!=0) m_controllerStatusSubcontroller.planSelection=2;
        if ((controlMode & 0x04)!=0) m_controllerStatusSubcontroller.planSelection=3;

        // Bit 0x08 gives 4; without it the result depends on the planSelection just computed (2
        // when it is 3, otherwise -1), so these statements must stay after the planSelection
        // block.
        if ((controlMode & 0x08)!=0) m_controllerStatusSubcontroller.planSelectionComputer=4;
        else {
            if (m_controllerStatusSubcontroller.planSelection != 3) {
                m_controllerStatusSubcontroller.planSelectionComputer = -1;
            }
            else {
                m_controllerStatusSubcontroller.planSelectionComputer = 2;
            }
        }


        if ((controlMode & 0x10)!=0) m_controllerStatusSubcontroller.adaptativeDetectors=1; else m_controllerStatusSubcontroller.adaptativeDetectors=0;

        // Same last-bit-wins scheme: coordination 0x03 gives mode 2, 0x01 gives 1, and neither bit
        // gives 0.
        if ((coordination & 0x01)==0) m_controllerStatusSubcontroller.coordinationMode=0;
        if ((coordination & 0x01)!=0) m_controllerStatusSubcontroller.coordinationMode=1;
        if ((coordination & 0x02)!=0) m_controllerStatusSubcontroller.coordinationMode=2;

        if ((coordination & 0x04)!=0) m_controllerStatusSubcontroller.centralizedMode=1; else m_controllerStatusSubcontroller.centralizedMode=0;
        // localControl follows bit 0x08 only while userControlManual is 1; otherwise it keeps
        // whatever value it had, whatever the bit says.
        if (m_controllerStatusSubcontroller.userControlManual==1) {
            if ((coordination & 0x08) != 0) m_controllerStatusSubcontroller.localControl = 1; else m_controllerStatusSubcontroller.localControl = 0;
        }
        if ((coordination & 0x10)!=0) m_controllerStatusSubcontroller.controlComputerDirectGroups=1; else m_controllerStatusSubcontroller.controlComputerDirectGroups=0;

        // operationMode uses the same last-bit-wins rule over bits 0x01 and 0x02.
        if ((operation & 0x01)==0) m_controllerStatusSubcontroller.operationMode=0;
        if ((operation & 0x01)!=0) m_controllerStatusSubcontroller.operationMode=1;
        if ((operation & 0x02)!=0) m_controllerStatusSubcontroller.operationMode=2;

        if ((operation & 0x04)!=0) m_controllerStatusSubcontroller.emergency=1; else m_controllerStatusSubcontroller.emergency=0;
    }

    /**
     * Handles a function 48 reply of three bytes that carry one presence bit for each of up to 21
     * detectors, seven per byte, and records the time each detector last changed.
     */
    public static void analyseCurrentPresenceDetectorsResponse(M_Controller m_controller, M_Message message, int controllerCode) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=48) return; //Not a corresponding message

        try{
            int status1=message.readByte() & 0x7F;
            int status2=message.readByte() & 0x7F;
            int status3=message.readByte() & 0x7F;

            //If table is empty, then fill it with all detectors
            if (m_controller.getDeviceRealtime().lpresence.size()==0){
                for (int i=1; i<=21; i++){
                    M_ControllerRealtimePresenceDetector presenceDetector=new M_ControllerRealtimePresenceDetector();
                    presenceDetector.number=i;
                    m_controller.getDeviceRealtime().lpresence.add(presenceDetector);
                }
            }

            for (M_ControllerRealtimePresenceDetector presenceDetector : m_controller.getDeviceRealtime().lpresence){
                int statusToCheck=status1;
                int bitToCheck=0;
                int presence=0;
                // Detectors 1-7 use bit n-1 of the first byte, 8-14 bit n-8 of the second and 15
                // and up bit n-15 of the third; detector 10 tests mask 4 of the second byte. A
                // number below 1 falls back to bit 0 of the first byte, and one above 21 tests bit
                // 7 or higher, which the 0x7F mask always clears, giving presence 0.
                if (presenceDetector.number>=1 && presenceDetector.number<=7){
                    statusToCheck=status1;
                    bitToCheck=presenceDetector.number-1;
                }
                if (presenceDetector.number>=8 && presenceDetector.number<=14){
                    statusToCheck=status2;
                    bitToCheck=presenceDetector.number-8;
                }
                if (presenceDetector.number>14){
                    statusToCheck=status3;
                    bitToCheck=presenceDetector.number-15;
                }
                // (int)Math.pow(2, bit) is the single-bit mask 1 << bit.
                if ((statusToCheck & (int)Math.pow(2, bitToCheck))!=0) presence=1; else presence=0;

                //Check if changed: Change timestamp
                if (presenceDetector.presence!=presence){
                    presenceDetector.timestamp=System.currentTimeMillis();
                }

                presenceDetector.presence=presence;
            }
        }catch(Exception e){
        }
    }

    /**
     * Handles a function 51 reply of counting and occupancy values, one eight-byte block per
     * detector, updating the realtime counting list and the matching ETD lanes. There is no catch
     * here, so a failure propagates after earlier detectors were updated.
     */
    public static void analyseCurrentCountingDetectorsResponse(M_Controller m_controller, M_Message message, int controllerCode, EtdStatus etdStatus) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=controllerCode) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        int function=message.readByte() & 0x7F;

        if (function!=51) return; //Not a corresponding message

        // Four bytes of the total length are not data, and a remainder above 1 after dividing the
        // rest by 8 means two extra bytes hold an hour and minute. With 30 bytes, 26 % 8 = 2, so
        // the hour and minute are read before the blocks.
        int length = message.length() - 4;
        int resto = length % 8;
        boolean tieneHora = false;
        if (resto > 1)
            tieneHora = true;

        int hour = -1, minute = -1;
        String sfecha = "";
        String sfechahora = "";
        if (tieneHora) {
            hour = message.readByte() & 0x7F;
            minute = message.readByte() & 0x7F;
        }

        //Looking for all counting and occupancy
        long measurementTimestamp=TimeUtils.thisperiod(etdStatus.period);
        etdStatus.setMeasurementTimestamp(Device.getDate(measurementTimestamp));

        int detector=1;

        // Detector numbers follow block order starting at 1; a trailing partial block makes
        // readByte throw.
        while (!message.eof()){
            //Counting and occupancy, four nibbles each
            int counting1 = message.readByte() & 0x0F;
            int counting2 = message.readByte() & 0x0F;
            int counting3 = message.readByte() & 0x0F;
            int counting4 = message.readByte() & 0x0F;

            int occupancy1 = message.readByte() & 0x0F;
            int occupancy2 = message.readByte() & 0x0F;
            int occupancy3 = message.readByte() & 0x0F;
            int occupancy4 = message.readByte() & 0x0F;

            int counting=(counting1<<12)+(counting2<<8)+(counting3<<4)+counting4;
            int occupancy=(occupancy1<<12)+(occupancy2<<8)+(occupancy3<<4)+occupancy4;

            //Search for detector in counting table
            boolean found=false;
            // No break, so duplicate entries for one detector number all receive the same values.
            for (M_ControllerRealtimeCountingDetector countingDetector : m_controller.getDeviceRealtime().lcounting){
                if (countingDetector.number==detector){
                    found=true;
                    countingDetector.counting=counting;
                    countingDetector.occupancy=occupancy;
                    countingDetector.timestamp=measurementTimestamp;
                }
            }
            if (found==false){
                M_ControllerRealtimeCountingDetector countingDetector=new M_ControllerRealtimeCountingDetector();
                countingDetector.number=detector;
                countingDetector.counting=counting;
                countingDetector.occupancy=occupancy;
                countingDetector.timestamp=measurementTimestamp;
                m_controller.getDeviceRealtime().lcounting.add(countingDetector);
            }

            //Add to etd status
            if (etdStatus.llane.size()>=detector){
                EtdStatusLane laneStatus=etdStatus.llane.get(detector-1);
                laneStatus.status=1;
                laneStatus.correctMeasurements++;
                laneStatus.totalMeasurements++;
                laneStatus.counting=counting;
                laneStatus.occupancy=occupancy;
            }else{
                // A newly appended lane keeps its default status; only lanes that already existed
                // are set to status 1.
                EtdStatusLane laneStatus=new EtdStatusLane();
                laneStatus.correctMeasurements++;
                laneStatus.totalMeasurements++;
                laneStatus.counting=counting;
                laneStatus.occupancy=occupancy;
                etdStatus.llane.add(laneStatus);
            }

            detector++;
        }
    }

    /**
     * Decodes the end-of-recording reply from the main controller (address 0) and throws an
     * Exception whose text lists every error it reports; with no error bits set it returns
     * normally.
     */
    public static void analyseEndRecordingResponse(M_Message message) throws ServerException, Exception {
        message.reset();

        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            throw new ServerException(Shared.getMessage("Message not start with 0x02"));
        }

        int controller=message.readByte() & 0x7F;
        if (controller!=0) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

        // The function byte is consumed only to reach the data; its value is not compared.
        int function = message.readByte() & 0x7F;

        // Layout: three general bytes, then four bytes for each of subcontrollers 1 to 4, nineteen
        // data bytes in all; a shorter frame makes readByte throw.
        int byteGeneral1 = message.readByte() & 0x7F;
        int byteGeneral2 = message.readByte() & 0x7F;
        int byteGeneral3 = message.readByte() & 0x7F;

        int byte1Subregulador1 = message.readByte() & 0x7F;
        int byte2Subregulador1 = message.readByte() & 0x7F;
        int byte3Subregulador1 = message.readByte() & 0x7F;
        int byte4Subregulador1 = message.readByte() & 0x7F;

        int byte1Subregulador2 = message.readByte() & 0x7F;
        int byte2Subregulador2 = message.readByte() & 0x7F;
        int byte3Subregulador2 = message.readByte() & 0x7F;
        int byte4Subregulador2 = message.readByte() & 0x7F;

        int byte1Subregulador3 = message.readByte() & 0x7F;
        int byte2Subregulador3 = message.readByte() & 0x7F;
        int byte3Subregulador3 = message.readByte() & 0x7F;
        int byte4Subregulador3 = message.readByte() & 0x7F;

        int byte1Subregulador4 = message.readByte() & 0x7F;
        int byte2Subregulador4 = message.readByte() & 0x7F;
        int byte3Subregulador4 = message.readByte() & 0x7F;
        int byte4Subregulador4 = message.readByte() & 0x7F;

        String msg = "";

        // The low nibble is the error code; codes 1 to 5 each add one line and any other value
        // adds nothing.
        int errorCode = byteGeneral1 & 0x0F;
        int subcontroller = (byteGeneral1 >> 4) & 0x07;

        if(errorCode == 1){
            msg = msg + Shared.getMessage("Error recording tables") + Shared.getMessage("Too much data received") + "\r\n";
        }else if(errorCode == 2){
            msg = msg + Shared.getMessage("Error recording tables") + Shared.getMessage("Cannot record data") + "\r\n";
        }else if(errorCode == 3){
            msg = msg + Shared.getMessage("Error recording tables") + Shared.getMessage("Failure recording data") + "\r\n";
        }else if(errorCode == 4){
            msg = msg + Shared.getMessage("Error recording tables") + Shared.getMessage("Error deleting a table") + "\r\n";
        }else if(errorCode == 5){
            msg = msg + Shared.getMessage("Error recording tables") + Shared.getMessage("Tables reception error") + "\r\n";
        }

        //If some bit is on, then error in this table
        if ((byteGeneral2 & 0x01)>0) msg+=getMessageControllerTableError(0x01);
        if ((byteGeneral2 & 0x02)>0) msg+=getMessageControllerTableError(0x02);
        if ((byteGeneral2 & 0x04)>0) msg+=getMessageControllerTableError(0x03);
        if ((byteGeneral2 & 0x08)>0) msg+=getMessageControllerTableError(0x04);
        if ((byteGeneral2 & 0x10)>0) msg+=getMessageControllerTableError(0x05);
        if ((byteGeneral2 & 0x20)>0) msg+=getMessageControllerTableError(0x06);
        if ((byteGeneral2 & 0x40)>0) msg+=getMessageControllerTableError(0x07);

        if ((byteGeneral3 & 0x01)>0) msg+=getMessageControllerTableError(0x08);
        if ((byteGeneral3 & 0x02)>0) msg+=getMessageControllerTableError(0x09);
        if ((byteGeneral3 & 0x04)>0) msg+=getMessageControllerTableError(0x41);
        if ((byteGeneral3 & 0x08)>0) msg+=getMessageControllerTableError(0x42);
        if ((byteGeneral3 & 0x10)>0) msg+=getMessageControllerTableError(0x43);
        if ((byteGeneral3 & 0x20)>0) msg+=getMessageControllerTableError(0x44);
        if ((byteGeneral3 & 0x40)>0) msg+=getMessageControllerTableError(0x45);

        //If error on subcontrollers, analyse tables
        msg+=analyseSubcontrollerTablesErrors(1, byte1Subregulador1, byte2Subregulador1, byte3Subregulador1, byte4Subregulador1);
        msg+=analyseSubcontrollerTablesErrors(2, byte1Subregulador2, byte2Subregulador2, byte3Subregulador2, byte4Subregulador2);
        msg+=analyseSubcontrollerTablesErrors(3, byte1Subregulador3, byte2Subregulador3, byte3Subregulador3, byte4Subregulador3);
        msg+=analyseSubcontrollerTablesErrors(4, byte1Subregulador4, byte2Subregulador4, byte3Subregulador4, byte4Subregulador4);

        // For example, byteGeneral1 = 0x02 with byteGeneral2 = 0x04 produces the "Cannot record
        // data" line followed by the Table C line, and the method throws with both.
        if (msg.length()>0) throw new Exception(msg);
    }

    /**
     * Returns the bytes of a table reply, or an empty list when there is no STX or the function is
     * not a table reply. Address 0 goes to the controller path and any other address to the
     * subcontroller path.
     */
    public static List<Byte> analyseReadTable(M_Message message, int tableCode, boolean hasCRC) throws ServerException, Exception {
        message.reset();

        //Search for STX (0x02)
        try{
            while (message.readByte() != STX) {
            }
        }catch (Exception e){
            return new ArrayList<Byte>();
        }

        //If is controller read table
        int controller=message.readByte() & 0x7F;
        if (controller==0){
            return analyseReadTableController(message, hasCRC);
        }
        // If is subcontroller read table
        return analyseReadTableSubcontroller(message, hasCRC);
    }

    /**
     * The main controller path accepts only full-table replies (function 32).
     */
    private static List<Byte> analyseReadTableController(M_Message message, boolean hasCRC) throws ServerException, Exception {
        int function=message.readByte() & 0x7F;

        switch(function){
            case 32: //Read table response
                return getTableDataController(message, hasCRC);
            default: //Not read table response
                return new ArrayList<Byte>();
        }
    }

    /**
     * The subcontroller path accepts full (32) and partial (33) replies; for 33 the block number
     * is read only to move past it before the table code.
     */
    private static List<Byte> analyseReadTableSubcontroller(M_Message message, boolean hasCRC) throws ServerException, Exception {
        int function=message.readByte() & 0x7F;
        switch(function){
            case 32: //Read table response
                return getTableDataSubcontroller(message, hasCRC);
            case 33: //Read partial table response
                int blockNumber=message.readByte() & 0x7F;
                return getTableDataSubcontrollerPartial(message, hasCRC);
            default: //Not read table response
                return new ArrayList<Byte>();
        }
    }

    public static M_Plan analyseGetRecordablePlanResponse(M_Message message, int subcontroller) throws ServerException, Exception {
        try{
            message.reset();

            try{
                while (message.readByte() != STX) {
                }
            }catch (Exception e){
                throw new ServerException(Shared.getMessage("Message not start with 0x02"));
            }

            int controller=message.readByte() & 0x7F;
            if (controller!=subcontroller) throw new ServerException(Shared.getMessage("Message does not correspond to controller"));

            int function=message.readByte() & 0x7F;

            if (function!=16) return null; //Not a corresponding message

            M_Plan recordablePlan=new M_Plan();

            recordablePlan.structure=message.readByte() & 0x7F;
            recordablePlan.transitionsToTimesTable=message.readByte() & 0x7F;
            recordablePlan.minimumAndExtensionTimesTable=message.readByte() & 0x7F;
            int offset1=message.readByte() & 0x7F;
            int offset2=message.readByte() & 0x7F;
            recordablePlan.offset=(offset1<<7)+offset2;
            recordablePlan.controlMode=message.readByte() & 0x7F;

            while (!message.eof()){
                recordablePlan.lPhaseTime.add(new Integer(message.readByte() & 0x7F));
            }

            return recordablePlan;
        }catch(ServerException exception){
            throw exception;
        }catch(Exception exception){
            return null;
        }
    }

    /**
     * Reading the table code only advances the read position; readTable copies from toByteArray by
     * absolute index, so the copy does not depend on these reads.
     */
    private static List<Byte> getTableDataController(M_Message message, boolean hasCRC) throws ServerException, Exception {
        //Read table code
        int tableCode=message.readByte() & 0x7F;

        return readTable(message, tableCode, hasCRC);
    }

    private static List<Byte> getTableDataSubcontroller(M_Message message, boolean hasCRC) throws ServerException, Exception {
        //Read table code
        int tableCode=message.readByte() & 0x7F;

        return readTable(message, tableCode, hasCRC);
    }

    private static List<Byte> getTableDataSubcontrollerPartial(M_Message message, boolean hasCRC) throws ServerException, Exception {
        //Read table code
        int tableCode=message.readByte() & 0x7F;

        return readTablePartial(message, tableCode, hasCRC);
    }

    /**
     * Copies the whole frame except the function byte at index 2. It indexes from 0, so STX must
     * be the message's first byte, and a message under three bytes makes the array copy fail.
     */
    private static List<Byte> readTable(M_Message message, int tableCode, boolean hasCRC) throws ServerException, Exception {
        List<Byte> lContent=new ArrayList<Byte>();

        byte[] messageData=message.toByteArray();
        // Without CRC, a 10-byte message gives 9 bytes: indices 0-1 and then 3-9.
        int tabledatalen=messageData.length-1;

        // With CRC, the same 10-byte message gives 8 bytes: indices 0-1 and 3-8, dropping the
        // final byte, and then the last kept byte is overwritten with ETX.
        if (hasCRC){
            //Last is CRC
            tabledatalen=messageData.length-2;

            //TODO CRC check
        }

        byte[] tableData=new byte[tabledatalen];
        System.arraycopy(messageData, 0, tableData, 0, 2);
        System.arraycopy(messageData, 3, tableData, 2, tabledatalen-2);
        if (hasCRC) tableData[tableData.length-1]=ETX;

        //Add bytes to records
        for(int i=0; i<tableData.length; i++){
            lContent.add(new Byte(tableData[i]));
        }

        return lContent;
    }

    /**
     * Rebuilds one table from several concatenated reply frames: the copy step matches readTable,
     * then each extra frame header is removed so the data runs on.
     */
    private static List<Byte> readTablePartial(M_Message message, int tableCode, boolean hasCRC) throws ServerException, Exception {
        List<Byte> lContent=new ArrayList<Byte>();

        byte[] messageData=message.toByteArray();
        int tabledatalen=messageData.length-1;

        if (hasCRC){
            //Last is CRC
            tabledatalen=messageData.length-2;

            //TODO CRC check
        }

        byte[] tableData=new byte[tabledatalen];
        System.arraycopy(messageData, 0, tableData, 0, 2);
        System.arraycopy(messageData, 3, tableData, 2, tabledatalen-2);
        if (hasCRC) tableData[tableData.length-1]=ETX;

        //Add bytes to records
        int indexSTX=0;
        for(int i=0; i<tableData.length; i++){
            boolean add=true;
            if (tableData[i]==STX){
                if (indexSTX>0){
                    lContent.remove(lContent.size()-1);
                    add=false;
                    // This adds 3, and the loop's own increment adds 1, so processing resumes four
                    // bytes after the STX.
                    i+=3; //Increment 3 positions to head STX, ID and FC
                }
                indexSTX++;
            }
            if (add) lContent.add(new Byte(tableData[i]));
        }

        return lContent;
    }

    /**
     * Builds one text line per error bit: byte1 bits 0x01-0x40 name tables 0x0F-0x15 and byte2
     * bits name tables 0x16-0x1C. byte1 = 0x05 yields the lines for tables 0x0F and 0x11; with no
     * bits set the result is an empty string.
     */
    public static String analyseSubcontrollerTablesErrors(int subcontroller, int byte1, int byte2, int byte3, int byte4) throws ServerException, Exception{
        String msg = "";

        //If some bit is on, then error in this table
        if ((byte1 & 0x01)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x0F);
        if ((byte1 & 0x02)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x10);
        if ((byte1 & 0x04)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x11);
        if ((byte1 & 0x08)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x12);
        if ((byte1 & 0x10)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x13);
        if ((byte1 & 0x20)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x14);
        if ((byte1 & 0x40)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x15);

        if ((byte2 & 0x01)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x16);
        if ((byte2 & 0x02)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x17);
        if ((byte2 & 0x04)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x18);
        if ((byte2 & 0x08)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x19);
        if ((byte2 & 0x10)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x1A);
        if ((byte2 & 0x20)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x1B);
        if ((byte2 & 0x40)>0) msg+=getMessageSubcontrollerTableError(subcontroller, 0x1C);

        return msg;
    }

    /**
     * Maps a controller table code to one localized line ending in CRLF; a code not in the switch
     * gives an "Unknown table" line with the number.
     */
    private static String getMessageControllerTableError(int tableCode) throws Exception{
        switch(tableCode){
            case 1: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table A Groups")+"\r\n";
            case 2: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table B Physical Detectors")+"\r\n";
            case 3: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table C Logical Detectors")+"\r\n";
            case 4: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table D Demands")+"\r\n";
            case 5: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table E Incompatibilities")+"\r\n";
            case 6: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table F Special Days")+"\r\n";
            case 7: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table G Intermitences")+"\r\n";
            case 8: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table H Operation Mode")+"\r\n";
            case 9: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table I Alarms Management")+"\r\n";
            case 65: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table Dynamic Control Lamps")+"\r\n";
            case 66: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table Dynamic Control Detectors")+"\r\n";
            case 67: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table Dynamic General Parameters")+"\r\n";
            case 68: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table Dynamic Button Guard Configuration")+"\r\n";
            case 69: return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Table Dynamic Alarms Configuration")+"\r\n";
        }

        return Shared.getMessage("Error recording controller table")+" : "+Shared.getMessage("Unknown table")+" : "+tableCode+"\r\n";
    }

    /**
     * Same mapping for subcontroller tables. replaceAll takes a regex, but "%1" has no special
     * characters and the replacement is only digits, so it works as a literal substitution.
     */
    private static String getMessageSubcontrollerTableError(int subcontroller, int tableCode) throws Exception{
        switch(tableCode){
            case 0x0F: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table A Phases Stables")+"\r\n";
            case 0x10: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table B Phases Transitions")+"\r\n";
            case 0x11: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table C Transitions")+"\r\n";
            case 0x12: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table D Structures")+"\r\n";
            case 0x13: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table E Action on Demand")+"\r\n";
            case 0x14: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table F Transition to Times")+"\r\n";
            case 0x15: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table G Transitions Times")+"\r\n";
            case 0x16: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table H Minimum Extension Times")+"\r\n";
            case 0x17: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table I Plans")+"\r\n";
            case 0x18: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table J Emergency")+"\r\n";
            case 0x19: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table K Startup")+"\r\n";
            case 0x1A: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table L Conflictive Transitions")+"\r\n";
            case 0x1B: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table M Timetable")+"\r\n";
            case 0x1C: return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Table N Spare Times")+"\r\n";
        }

        return Shared.getMessage("Error recording subcontroller %1, table").replaceAll("%1", ""+subcontroller)+" "+Shared.getMessage("Unknown table")+" : "+tableCode+"\r\n";
    }
}
