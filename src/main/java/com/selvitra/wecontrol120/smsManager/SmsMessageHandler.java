/*
 * Turns SMS replies from a controller device into rows of the app's local database, and announces
 * each handled message through a broadcast. onSmsReceived hands the text to dispatchMessage, which
 * classifies the header line with parseMessageType. It then routes the text to a handler for
 * settings, users, I/O, expansions, alarms or full configuration, handles plain status texts, or
 * otherwise shows a notification. Multipart replies are stored part by part through saveSmsPart
 * under the key in their header; isMessageComplete compares the stored count with the announced
 * total, and assembleMessage joins and deletes the parts before the handler parses
 * apostrophe-separated fields. Handlers record the broadcast action and status in instance fields,
 * which broadcastMessage reads when onSmsReceived sends the message on.
 */
package com.selvitra.wecontrol120.smsManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvitra.wecontrol120.IOActivity;
import com.selvitra.wecontrol120.R;
import com.selvitra.wecontrol120.util.BroadcastSender;
import com.selvitra.wecontrol120.b.Alarm;
import com.selvitra.wecontrol120.b.AlarmAi;
import com.selvitra.wecontrol120.b.AnalogInput;
import com.selvitra.wecontrol120.b.AnalogInputLink;
import com.selvitra.wecontrol120.b.Command;
import com.selvitra.wecontrol120.b.DatabaseHelper;
import com.selvitra.wecontrol120.b.Device;
import com.selvitra.wecontrol120.b.DigitalInput;
import com.selvitra.wecontrol120.b.DigitalInputLink;
import com.selvitra.wecontrol120.b.DigitalOutput;
import com.selvitra.wecontrol120.b.DigitalOutputLink;
import com.selvitra.wecontrol120.b.Expansion;
import com.selvitra.wecontrol120.b.MultipartMessage;
import com.selvitra.wecontrol120.b.Port;
import com.selvitra.wecontrol120.b.Ring;
import com.selvitra.wecontrol120.b.Thermostat;
import com.selvitra.wecontrol120.b.User;

import java.util.List;
import java.util.Random;

public class SmsMessageHandler {
    /**
     * Log tag built from the fully qualified class name; onSmsReceived uses it for the raw text
     * and for dropped messages.
     */
    public final String logTag = SmsMessageHandler.class.getName();
    /**
     * Every DatabaseHelper in this class is created from this context; it also builds the
     * broadcasts and posts the notifications.
     */
    Context context;
    /**
     * Device lookups in the handlers and the phoneNumber extra of the broadcast use this field.
     * saveSmsPart instead uses the number passed down from onSmsReceived, so both must name the
     * same device for stored parts and final parsing to meet.
     */
    String phoneNumber;

    /**
     * Broadcast action, overwritten by dispatchMessage and the handlers and read by
     * broadcastMessage. It lives on the instance, so a message that sets no action (an unmatched
     * plain text, or a type above 6) is broadcast with the value left by the previous message, or
     * with the empty string on a fresh instance.
     */
    public String action = "";
    /**
     * Optional broadcast value; broadcastMessage adds it under the "extra" key only when it is not
     * empty.
     */
    public String extraValue = "";
    /**
     * Public result code; processConfig sets it to 7 once a complete configuration has been
     * stored.
     */
    public int status = 0;

    public String separator = " ";

    /**
     * One instance serves one sender; the number fixed here is not replaced by the sender number
     * given to later calls.
     */
    public SmsMessageHandler(Context context, String phoneNumber){
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Classifies a header line by its slash-separated parts. It returns the message type, 0 for
     * configuration headers, or -1 when no pattern fits. Whitespace is removed from the numeric
     * and key parts before matching, and in the three-part case the first test wins.
     */
    private int parseMessageType(String wholeLine){
        String[] splitTypeLine =  wholeLine.split("/");

        // Traced examples: "3/2/ab/1" returns 3; "2/1/ab" fails the first three-part test (last
        // part longer than one character) and returns 2; "2/ab/1" and "2/ab" return 0. "3/2/a"
        // also returns 0, because its one-character last part passes the first three-part test.
        // split drops trailing empty strings, so "1/2/ab/" counts as three parts. The
        // single-character last part is checked untrimmed, so " 1" fails.
        switch(splitTypeLine.length){

            //Expansions, process shifting
            case 4:
                // type 1/total/key/1st
                if (splitTypeLine[0].replaceAll("\\s","").matches("[0-9]+") &&
                        splitTypeLine[1].replaceAll("\\s","").matches("[0-9]+") &&
                        splitTypeLine[2].replaceAll("\\s","").matches("[0-9a-zA-Z]+") &&
                        splitTypeLine[3].length() == 1){
                    // The digits test has passed, so parseInt can only fail on a number too large
                    // for an int; that NumberFormatException reaches onSmsReceived, which drops
                    // the message.
                    return Integer.parseInt(splitTypeLine[0].replaceAll("\\s",""));
                }
                break;

            case 3:
                //type 0/00/key
                if (splitTypeLine[0].replaceAll("\\s","").matches("[0-9]+") &&
                        splitTypeLine[1].replaceAll("\\s","").matches("[0-9a-zA-Z]+") &&
                        splitTypeLine[2].length() == 1){
                    return 0;
                }
                //type 0/total/key
                if (splitTypeLine[0].replaceAll("\\s","").matches("[0-9]+") &&
                        splitTypeLine[1].replaceAll("\\s","").matches("[0-9]+") &&
                        splitTypeLine[2].replaceAll("\\s","").matches("[0-9a-zA-Z]+")){
                    return Integer.parseInt(splitTypeLine[0].replaceAll("\\s",""));
                }
                break;

            case 2:
                //type /key
                if (splitTypeLine[0].replaceAll("\\s","").matches("[0-9]+") &&
                        splitTypeLine[1].replaceAll("\\s","").matches("[0-9a-zA-Z]+")){
                    return 0;
                }
                break;
            // One part (no slash) or five and more parts are never typed; the text then goes to
            // the marker checks in dispatchMessage.
            default:
                return -1;
        }
        return -1;
    }

    /**
     * Clears both alarm enable flags on all analog and digital inputs of the device and writes
     * each row back. processAlarms calls it before parsing a new alarm list, so alarms missing
     * from that list end disabled.
     */
    private void resetDeviceItems(int deviceId){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        List<AnalogInput> analogInputs = databaseHelper.getAnalogInputsByDevice(deviceId);
        for (int i = 0; i< analogInputs.size(); i++){
            analogInputs.get(i).alarmAEnabled = 0;
            analogInputs.get(i).alarmBEnabled = 0;

            databaseHelper.updateAnalogInput(analogInputs.get(i));
        }

        List<DigitalInput> digitalInputs = databaseHelper.getDigitalInputsByDevice(deviceId);
        for (int i = 0; i< digitalInputs.size(); i++){
            digitalInputs.get(i).enableA = 0;
            digitalInputs.get(i).enableB = 0;

            databaseHelper.updateDigitalInput(digitalInputs.get(i));
        }

        databaseHelper.closeDatabase();
    }

    /**
     * Reloads the device by id and stamps lastUpdate with the helper's current time. Handlers call
     * it after closing their own helper, as a separate write that marks the device as having
     * replied.
     */
    private void touchDevice(long id){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Device device = databaseHelper.getDeviceById(id);
        device.lastUpdate = databaseHelper.getCurrentDateTime();
        databaseHelper.updateDevice(device);
        databaseHelper.closeDatabase();
    }
//+++++++++++++++++++++++++++++++++Shifting Part Manage++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void saveKeyTotal(String key, int total){

        // Passes the announced total for a multipart key to updateMultipartTotal. Parts stored
        // under the key before the part that carries the total went in with total 0, and the
        // handlers call this before saving that part.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        databaseHelper.updateMultipartTotal(key, total);

        databaseHelper.closeDatabase();
    }

    /**
     * Stores one received part as a MultipartMessage tied to the device found by the given phone
     * number and stamped with the current time. Callers pass the second header field as the part
     * number and pass 0 as total unless the header carried a total. So "2/3/ab/1" stores part 3
     * with total 3, and "2/1/ab" stores part 1 with total 0.
     */
    private void saveSmsPart(String msg, String phoneNumber, String key, int number, int total){
        MultipartMessage multipartMessage = new MultipartMessage();

        DatabaseHelper databaseHelper = new DatabaseHelper(context);


        Device device = databaseHelper.getDeviceByPhone(phoneNumber);

        multipartMessage.key = key;
        multipartMessage.deviceId = device.id;
        multipartMessage.part = number;
        multipartMessage.total = total;
        multipartMessage.text = msg;
        multipartMessage.date = databaseHelper.getCurrentDateTime();
        databaseHelper.insertMultipartMessage(multipartMessage);

        databaseHelper.closeDatabase();
    }

    /**
     * Sends the text through BroadcastSender with the action current at call time, the
     * constructor's phone number, the optional extra and the text under "msg". onSmsReceived calls
     * it after dispatch, and processConfig calls it too, so a completed configuration produces two
     * broadcasts.
     */
    private void broadcastMessage(String msgBody){
        BroadcastSender broadcastSender = new BroadcastSender(context, action);
        broadcastSender.putExtra("phoneNumber", phoneNumber);
        if (!extraValue.equals("")){
            broadcastSender.putExtra("extra",extraValue);
        }
        broadcastSender.putExtra("msg", msgBody);
        broadcastSender.send();
    }

//+++++++++++++++++++++++++++++++++++++++++++++++++Settings++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void processSettings(String wholeBody, String phoneNumber){

        // Handles a settings reply by storing the part and, once all parts are in, writing device
        // fields from the joined text. The header is type/part/key, with an optional fourth field
        // marking the part that carries the total.
        Log.d("DevSETTINGS****","****----");

        // The -1 limit keeps trailing empty strings, so a body ending in a line break still yields
        // its last, empty line.
        String[] lines = wholeBody.split("(\\r\\n|\\r|\\n)",-1);

        String[] firstSplit = lines[0].split("/");

        //get total and key;
        int total = Integer.parseInt(firstSplit[1]);
        String multipartId = firstSplit[2];
        // Stays 0 for parts whose header has only three fields; isMessageComplete treats a 0 total
        // as not yet known.
        int partsTotal = 0;
        if (firstSplit.length == 4){
            Log.d("total", total+"");
            saveKeyTotal(multipartId, total);
            partsTotal = total;
        }

        // Lines after the header are concatenated with no separator, unlike the other handlers, so
        // a settings record broken over lines comes back as one run. For example, lines "A'b" and
        // "c'1" give "A'bc'1".
        String body = "";
        for (int i = 1; i<lines.length; i++){
            body+=lines[i];
        }

        saveSmsPart(body, phoneNumber, multipartId, total, partsTotal);

        // Only the part that completes the set goes on to parse; earlier parts store and return,
        // leaving the action set by dispatchMessage.
        if (isMessageComplete(multipartId)){
            String fullMessage = assembleMessage(multipartId);
            action = "com.selvitra.WEcontrol120.action.update.ui";

            Log.d("-- DEV_SETTINGS --", fullMessage);
            // Two layouts are accepted: 13 fields carry clock time at 10 and signal threshold at
            // 11, while 10 fields stop at the disconnected data setting. Any other count writes
            // nothing, although assembleMessage has already deleted the parts. Fields 1 and 3 are
            // not read, nor is field 12 of the long layout.
            String[] deviceSettings = fullMessage.split("'");
            // Integer fields are stripped of all whitespace before parsing, so " 1 " reads as 1;
            // model, description and clock time are kept as received.
            if (deviceSettings.length == 13){
                DatabaseHelper databaseHelper = new DatabaseHelper(context);

                Device device = databaseHelper.getDeviceByPhone(this.phoneNumber);
                device.model = deviceSettings[0];
                device.description = deviceSettings[2];
                device.autoTimeUpdate = Integer.parseInt(deviceSettings[4].replaceAll("\\s",""));  // enable auto time update
                device.autoTime = Integer.parseInt(deviceSettings[5].replaceAll("\\s",""));  // enable auto time
                device.priceOne = Integer.parseInt(deviceSettings[6].replaceAll("\\s",""));  // price one
                device.priceMore = Integer.parseInt(deviceSettings[7].replaceAll("\\s",""));  // price more
                device.dataConnected = Integer.parseInt(deviceSettings[8].replaceAll("\\s",""));  // dta set for connected phones
                device.dataDisconnected = Integer.parseInt(deviceSettings[9].replaceAll("\\s",""));   // dta set for disconnected phones
                device.clockTime = deviceSettings[10]; // clock time
                device.signalThreshold = Integer.parseInt(deviceSettings[11].replaceAll("\\s",""));  // signal threshold
                device.configured = 1;
                device.lastUpdate = databaseHelper.getCurrentDateTime();
                databaseHelper.updateDevice(device);
                databaseHelper.closeDatabase();

                // A second helper stamps lastUpdate again, after the write above has already set
                // it.
                touchDevice(device.id);
            }
            // Short layout: same mapping for fields 0 to 9. clockTime and signalThreshold are not
            // assigned, so the values loaded with the device are written back.
            if (deviceSettings.length == 10){
                DatabaseHelper databaseHelper = new DatabaseHelper(context);

                Device device = databaseHelper.getDeviceByPhone(this.phoneNumber);
                device.model = deviceSettings[0];
                device.description = deviceSettings[2];
                device.autoTimeUpdate = Integer.parseInt(deviceSettings[4].replaceAll("\\s",""));  // enable auto time update
                device.autoTime = Integer.parseInt(deviceSettings[5].replaceAll("\\s",""));  // enable auto time
                device.priceOne = Integer.parseInt(deviceSettings[6].replaceAll("\\s",""));  // price one
                device.priceMore = Integer.parseInt(deviceSettings[7].replaceAll("\\s",""));  // price more
                device.dataConnected = Integer.parseInt(deviceSettings[8].replaceAll("\\s",""));  // dta set for connected phones
                device.dataDisconnected = Integer.parseInt(deviceSettings[9].replaceAll("\\s",""));   // dta set for disconnected phones
                device.configured = 1;
                device.lastUpdate = databaseHelper.getCurrentDateTime();
                databaseHelper.updateDevice(device);
                databaseHelper.closeDatabase();

                touchDevice(device.id);
            }

        }
    }
//++++++++++++++++++++++++++++++++++++++Expansions Part++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void processExpansions(String wholeBody, String phoneNumber){

        // Handles an expansions reply. After the last part arrives, it replaces the device's
        // stored expansions with one "type'address" row per line of the joined text.
        String[] lines = wholeBody.split("(\\r\\n|\\r|\\n)",-1);

        String[] firstSplit = lines[0].split("/");

        //get total and key;
        int total = Integer.parseInt(firstSplit[1]);
        String multipartId = firstSplit[2];
        int partsTotal = 0;
        if (firstSplit.length == 4){
            Log.d("total", total+"");
            saveKeyTotal(multipartId, total);
            partsTotal = total;
        }

        // Lines are rejoined with "\n" so rows stay separate; the last line gets no trailing
        // newline, and a header-only message stores an empty body.
        String body = "";
        if (lines.length>1) {
            for (int i = 1; i < lines.length - 1; i++) {
                body += lines[i] + "\n";
            }
            body += lines[lines.length - 1];
        }

        saveSmsPart(body, phoneNumber, multipartId, total, partsTotal);

        if (isMessageComplete(multipartId)){
            action = "com.selvitra.WEcontrol120.action.update.ui";

            String fullMessage = assembleMessage(multipartId);
            Log.d("-- DEV_EXPANSIONS --", fullMessage);

            String[] expansionRow = fullMessage.split("\n");

            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            long deviceId = databaseHelper.getDeviceByPhone(this.phoneNumber).id;

            // Deletion runs before the empty-text check, so the device's old expansions are gone
            // whichever branch follows.
            databaseHelper.deleteExpansionsByDevice((int)deviceId);

            Log.d("**********", fullMessage+"");

            // The equals call runs before the null test, so the null check can never take effect.
            // A non-empty fullMessage always reaches the loop.
            if (fullMessage.equals("") || fullMessage == null){
                databaseHelper.deleteExpansionsByDevice((int)deviceId);
                databaseHelper.closeDatabase();
                return;
            }

            // A row "2'5" gives type 2 and address 5. A row with fewer than two fields throws
            // IndexOutOfBoundsException out of the loop; rows inserted before it stay, and
            // onSmsReceived catches the error.
            for (int i = 0; i<expansionRow.length; i++){
                String[] expansionLine = expansionRow[i].split("'");
                Expansion expansion = new Expansion();
                expansion.address = Integer.parseInt(expansionLine[1].replaceAll("\\s",""));
                expansion.type = Integer.parseInt(expansionLine[0].replaceAll("\\s",""));
                expansion.deviceId = (int)deviceId;

                databaseHelper.insertExpansion(expansion);
            }
            databaseHelper.closeDatabase();

            touchDevice(deviceId);
        }
    }

//++++++++++++++++++++++++++++++++++++++Users Part++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private boolean isMessageComplete(String key){
        // Loads the stored rows of a key, takes the total from the first row and compares it with
        // the row count. A total of 0 means the part carrying the total has not arrived, so the
        // result is false. Example: total 3 with 2 rows gives false; the third row gives true.
        // Rows are counted, not distinct part numbers.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        List<MultipartMessage> multipartMessages =  databaseHelper.getMultipartMessages(key);
        // Callers insert a part just before calling, so get(0) expects at least one row; an empty
        // list throws IndexOutOfBoundsException, which onSmsReceived catches.
        databaseHelper.closeDatabase();
        Log.d("---KEY----",key);
        Log.d("----size-----", multipartMessages.size()+"");
        Log.d("----total-----", multipartMessages.get(0).total +"");
        if (multipartMessages.get(0).total != 0){
            return multipartMessages.size() == multipartMessages.get(0).total;
        }
        return false;
    }

    /**
     * Joins the stored part texts of a key in the order getMultipartMessages returns them, then
     * deletes the parts so the key holds nothing for a later message. Nothing is inserted between
     * parts, so the last line of one part and the first line of the next become a single line.
     */
    private String assembleMessage(String key){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        List<MultipartMessage> multipartMessages =  databaseHelper.getMultipartMessages(key);

        String body = "";

        for (int i = 0; i<multipartMessages.size(); i++){
            body+=multipartMessages.get(i).text;
        }

        databaseHelper.deleteMultipartMessages(key);

        databaseHelper.closeDatabase();

        return body;
    }

    /**
     * Handles a users reply. Once complete, each row is matched to a stored user by phone number,
     * inserted or updated, and its input and output links are rebuilt from the row's link field.
     * Row fields are phone, name, call option, SMS option, alarm value, level, links, start time
     * and end time.
     */
    private void processUsers(String wholeBody, String phoneNumber){

        String[] lines = wholeBody.split("(\\r\\n|\\r|\\n)",-1);

        String[] firstSplit = lines[0].split("/");

        //get total and key;
        int total = Integer.parseInt(firstSplit[1]);
        String multipartId = firstSplit[2];
        int partsTotal = 0;
        if (firstSplit.length == 4){
            Log.d("total", total+"");
            saveKeyTotal(multipartId, total);
            partsTotal = total;
        }

        String body = "";
        if (lines.length>1) {
            for (int i = 1; i < lines.length-1; i++) {
                body += lines[i] + "\n";
            }
            body += lines[lines.length-1];
        }

        saveSmsPart(body, phoneNumber, multipartId, total, partsTotal);

        if (isMessageComplete(multipartId)){
            action = "com.selvitra.WEcontrol120.action.update.ui";

            String fullMessage = assembleMessage(multipartId);
            Log.d("-- DEV_USERS --", fullMessage);

            String[] userRow = fullMessage.split("\n");

            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            long deviceid = databaseHelper.getDeviceByPhone(this.phoneNumber).id;
            User user;

            // An empty joined text removes all users of the device and stops. A non-empty text
            // does not delete users missing from it.
            if (fullMessage.equals("") || fullMessage == null){
                databaseHelper.deleteUsersByDevice((int)deviceid);
                databaseHelper.closeDatabase();
                return;
            }

            for (int i = 0; i<userRow.length; i++){
                // The appended space matters because String.split drops trailing empty strings:
                // "a'b''" splits to two fields, but "a'b'' " splits to four.
                String[] userLine = (userRow[i]+" ").split("'");
                // A row with fewer than 8 fields is treated as continued on the next row. That
                // row, with a space appended for the same reason, is glued on without a separator,
                // and the loop skips it. A short last row makes userRow[i+1] throw
                // IndexOutOfBoundsException.
                if (userLine.length<8){
                    userRow[i+1] += " ";
                    userLine = (userRow[i]+userRow[i+1]).split("'");
                    i++;
                }

                // An id of 0 from this lookup selects insert below; otherwise the stored user is
                // updated in place.
                user = databaseHelper.getUserByPhone(deviceid, userLine[0]);

                //saving user objects
                user.phoneNumber = userLine[0];
                user.name = userLine[1];
                user.callOption = Integer.parseInt(userLine[2].replaceAll("\\s",""));
                user.smsOption = Integer.parseInt(userLine[3].replaceAll("\\s",""));
                user.alarmEnabled = Integer.parseInt(userLine[4].replaceAll("\\s",""));
                // The raw alarm value is kept in alarms, and the enabled flag is reduced to 0
                // or 1. For example, 3 gives alarms 3 and enabled 1, while 0 gives 0 and 0.
                user.alarms = user.alarmEnabled;
                user.alarmEnabled = (user.alarmEnabled == 0)? 0:1;
                user.level = Integer.parseInt(userLine[5].replaceAll("\\s",""));

                // A non-blank field 7 is the start time, and field 8 the end time, which must then
                // exist; a blank field 7 sets both times to 0.
                if (userLine[7]!=null && !userLine[7].replaceAll("\\s","").equals("")){
                    user.startTime = Integer.parseInt(userLine[7].replaceAll("\\s",""));
                    user.endTime = Integer.parseInt(userLine[8].replaceAll("\\s",""));
                }else{
                    user.startTime = 0;
                    user.endTime = 0;
                }

                user.deviceId = (int)deviceid;

                // Insert returns the new row id, which the link rows below need; an existing user
                // keeps its stored id.
                int userId = user.id;
                if (userId == 0){
                    userId = (int) databaseHelper.insertUser(user);
                }else{
                    databaseHelper.updateUser(user);
                }
                //Delete all analog inputs, digital inputs and outputs linked with this user
                databaseHelper.deleteUserAnalogInputs(userId);
                databaseHelper.deleteUserDigitalInputs(userId);
                databaseHelper.deleteUserDigitalOutputs(userId);

                //save digital inputs
                String links = userLine[6];
                String[] digitalInput = new String[0];
                String[] digitalOutput = new String[0];
                String[] analogInput = new String[0];
                if(links.contains("DI") && links.contains("DO") && links.contains("AI")){
                    digitalInput = links.split("DI")[1].split("DO")[0].split(",");
                    digitalOutput= links.split("DO")[1].split("AI")[0].split(",");
                    analogInput= links.split("AI")[1].split(",");
                }else if(links.contains("DI") && links.contains("DO")){
                    digitalInput = links.split("DI")[1].split("DO")[0].split(",");
                    digitalOutput= links.split("DO")[1].split(",");
                }else if(links.contains("DI") && links.contains("AI")){
                    digitalInput = links.split("DI")[1].split("AI")[0].split(",");
                    analogInput= links.split("AI")[1].split(",");
                }else if(links.contains("DI")){
                    digitalInput = links.split("DI")[1].split(",");
                }else if(links.contains("DO") && links.contains("AI")){
                    digitalOutput= links.split("DO")[1].split("AI")[0].split(",");
                    analogInput= links.split("AI")[1].split(",");
                }else if(links.contains("DO")){
                    digitalOutput= links.split("DO")[1].split(",");
                }else if(links.contains("AI")){
                    analogInput= links.split("AI")[1].split(",");
                }

                // Each listed number is looked up on the device. One not yet stored is inserted
                // from the looked-up object with the device id set, and a link row to the user is
                // added. One link object is refilled and inserted per number.
                if (digitalInput.length>0){
                    DigitalInput dinInput;
                    DigitalInputLink digitalInputLink;
                    digitalInputLink = new DigitalInputLink();
                    for(int di = 0; di<digitalInput.length; di++){
                        dinInput = databaseHelper.getDigitalInputByNumber(deviceid,Integer.parseInt(digitalInput[di].replaceAll("\\s", "")));

                        long digId = dinInput.id;
                        dinInput.deviceId = (int)deviceid;
                        if (digId == 0){
                            digId = databaseHelper.insertDigitalInput(dinInput);
                        }

                        digitalInputLink.digitalInputId = (int)digId;
                        digitalInputLink.userId = userId;

                        databaseHelper.insertUserDigitalInput(digitalInputLink);
                    }
                }

                // Outputs follow the same lookup, insert-if-missing and link pattern as the
                // digital inputs above.
                if (digitalOutput.length>0){
                    DigitalOutput digOut;
                    DigitalOutputLink digitalOutputLink;
                    digitalOutputLink = new DigitalOutputLink();

                    for (int dout = 0; dout < digitalOutput.length; dout++){

                        digOut = databaseHelper.getDigitalOutputByNumber(deviceid,Integer.parseInt(digitalOutput[dout].replaceAll("\\s", "")));

                        digOut.deviceId = (int)deviceid;
                        long digOutId = digOut.id;
                        if (digOutId == 0){
                            digOutId = databaseHelper.insertDigitalOutput(digOut);
                        }

                        digitalOutputLink.digitalOutputId = (int)digOutId;
                        digitalOutputLink.userId = userId;
                        databaseHelper.insertUserDigitalOutput(digitalOutputLink);
                    }
                }

                // Analog inputs follow the same pattern; the numbers are stripped of whitespace
                // before parsing.
                if (analogInput.length>0){
                    AnalogInput anaInput;
                    AnalogInputLink analogInputLink;
                    analogInputLink = new AnalogInputLink();
                    for(int ani = 0; ani<analogInput.length; ani++){
                        anaInput = databaseHelper.getAnalogInputByNumber(deviceid, Integer.parseInt(analogInput[ani].replaceAll("\\s","")));

                        anaInput.deviceId = (int)deviceid;

                        long anaInputId =  anaInput.id;
                        if (anaInputId == 0){
                            anaInputId = databaseHelper.insertAnalogInput(anaInput);
                        }

                        analogInputLink.analogInputId = (int)anaInputId;
                        analogInputLink.userId = userId;

                        databaseHelper.insertUserAnalogInput(analogInputLink);
                    }
                }
            }
            // The helper closes after all rows, then touchDevice stamps the device.
            databaseHelper.closeDatabase();

            touchDevice(deviceid);
        }
    }
//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    //+++++++++++++++++++++++++++++++++++++++++NOTIFICATION++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void showNotification(String content){

        // Posts a notification for a reply nothing else recognised. It is titled with the device
        // name, or with the phone number when the name is empty; tapping it opens IOActivity with
        // the device id.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Device device = databaseHelper.getDeviceByPhone(this.phoneNumber);
        databaseHelper.closeDatabase();
        String notificationTitle;

        if (!device.name.equals("")){
            notificationTitle = device.name;
        }else{
            notificationTitle = this.phoneNumber;
        }

        Intent intent = new Intent(context,IOActivity.class);

        intent.putExtra("device_id", device.id);
        // A random request code gives each notification its own PendingIntent. With
        // FLAG_UPDATE_CURRENT and a shared code, a newer intent's extras would replace the device
        // id held by an earlier notification.
        Random rand = new Random();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, rand.nextInt(),intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // From Jelly Bean on, BigTextStyle lets the expanded notification show the whole text;
        // older versions use NotificationCompat with a single content line. The id is the current
        // time in milliseconds cast to int, so successive notifications normally get distinct ids
        // instead of replacing each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            Notification.BigTextStyle textStyle = new Notification.BigTextStyle(builder);
            textStyle.bigText(content).
                    setBigContentTitle(notificationTitle)
                    .setSummaryText(content);
            builder.setStyle(textStyle)
                    .setContentTitle(notificationTitle)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) System.currentTimeMillis(), builder.build());
        }else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(notificationTitle)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) System.currentTimeMillis(), mBuilder.build());
        }
    }

//++++++++++++++++++++++++++++++++++Alarms Part++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void processAlarms(String wholeBody, String phoneNumber){

        // Handles an alarms reply. Once complete, it clears the enable flags of all the device's
        // input alarms, then enables and fills the alarms listed in the joined text. Rows are
        // grouped into sections by a "type:" prefix on the first field: 1 for analog and 2 for
        // digital.
        String[] lines = wholeBody.split("(\\r\\n|\\r|\\n)",-1);

        String[] firstSplit = lines[0].split("/");

        //get total and key;
        int total = Integer.parseInt(firstSplit[1]);
        String multipartId = firstSplit[2];
        int partsTotal = 0;
        if (firstSplit.length == 4){
            Log.d("total", total+"");
            saveKeyTotal(multipartId, total);
            partsTotal = total;
        }

        String body = "";
        // lineIndex keeps its final value for the last line. When the message holds only the
        // header, the loop does not run, lineIndex stays 0, and the header line itself is saved as
        // the part text.
        int lineIndex = 0;
        if (lines.length>1) {
            for (lineIndex = 1; lineIndex < lines.length-1; lineIndex++) {
                body += lines[lineIndex] + "\n";
            }
        }

        saveSmsPart(body + lines[lineIndex], phoneNumber, multipartId, total, partsTotal);

        if (isMessageComplete(multipartId)){
            action = "com.selvitra.WEcontrol120.action.update.ui";

            String fullMessage = assembleMessage(multipartId);
            Log.d("-- DEV_ALARMS --", fullMessage);

            String[] alarmRows = fullMessage.split("\n");

            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            long deviceid = databaseHelper.getDeviceByPhone(this.phoneNumber).id;

            // The reset runs before the empty check, so an empty list leaves all alarms of the
            // device disabled.
            resetDeviceItems((int)deviceid);

            // An empty list ends here, with the helper opened above closed and the device touched.
            if (fullMessage.equals("") || fullMessage == null){
                 databaseHelper.closeDatabase();
                 touchDevice(deviceid);
                 return;
            }

            // Both values carry over between rows, so a row without a prefix belongs to the last
            // section seen. Rows before any prefix have fieldNumber 0 and currentType -1, so they
            // are never joined and are skipped.
            int fieldNumber = 0;
            int currentType = -1;

            for (int i= 0; i<alarmRows.length; i++){

                String[] alarmLine = alarmRows[i].split("'");

                // Example "1:3'A'25'H'10'2'1'Text": the first field without whitespace is "1:3",
                // so section 1 sets fieldNumber 8 and field 0 becomes "3". The stored row becomes
                // the whitespace-free text between the first and second colon, which is used only
                // if this row must be joined. A joined row therefore loses the spaces in its
                // message, while an unjoined row keeps them.
                if (alarmLine[0].replaceAll("\\s","").split(":").length > 1){
                    switch (Integer.parseInt(alarmLine[0].replaceAll("\\s","").split(":")[0])){
                        case 1:
                            currentType = 1;
                            alarmLine[0] = alarmLine[0].replaceAll("\\s","").split(":")[1];
                            alarmRows[i] = alarmRows[i].replaceAll("\\s","").split(":")[1];
                            fieldNumber = 8;
                            break;
                        case 2:
                            currentType = 2;
                            alarmLine[0] = alarmLine[0].replaceAll("\\s","").split(":")[1];
                            alarmRows[i] = alarmRows[i].replaceAll("\\s","").split(":")[1];
                            fieldNumber = 4;
                            break;
                        // A prefix other than 1 or 2 closes the helper and returns without
                        // touching the device, leaving alarms written so far in place.
                        default:
                            databaseHelper.closeDatabase();
                            return;
                    }
                }

                // A row with too few fields is glued to the next one, whose appended space keeps a
                // trailing empty field, and the loop skips that row; a short last row throws
                // IndexOutOfBoundsException.
                if (alarmLine.length<fieldNumber){
                    alarmRows[i+1] += " ";
                    alarmLine = (alarmRows[i]+alarmRows[i+1]).split("'");
                    i++;
                }

                AnalogInput analogInput;
                DigitalInput digitalInput;

                switch (currentType){
                    case 1:
                        //Save Analog alarms
                        analogInput = databaseHelper.getAnalogInputByNumber(deviceid, Integer.parseInt(alarmLine[0].replaceAll("\\s","")));

                        // Only analog inputs already stored get alarms. Field 1 picks set A or B,
                        // and any other letter writes nothing. Then come threshold as a float,
                        // high/low text, delay, an output number replaced by that output's id,
                        // mode and message.
                        if (analogInput.id != 0){
                            switch (alarmLine[1].replaceAll("\\s","")){
                                case "A":
                                    //Alarm A
                                    analogInput.alarmAEnabled = 1;
                                    analogInput.thresholdA = Float.parseFloat(alarmLine[2].replaceAll("\\s",""));
                                    analogInput.hlA = alarmLine[3].replaceAll("\\s","");
                                    analogInput.delayA =  Integer.parseInt(alarmLine[4].replaceAll("\\s",""));
                                    analogInput.digitalOutputA = databaseHelper.getDigitalOutputByNumber(deviceid, Integer.parseInt(alarmLine[5].replaceAll("\\s",""))).id;
                                    analogInput.doModeA = Integer.parseInt(alarmLine[6].replaceAll("\\s",""));
                                    analogInput.messageA = alarmLine[7];
                                    databaseHelper.updateAnalogInputAlarmA(analogInput);
                                    break;
                                case "B":
                                    //Alarm B
                                    analogInput.alarmBEnabled = 1;
                                    analogInput.thresholdB = Float.parseFloat(alarmLine[2].replaceAll("\\s",""));
                                    analogInput.hlB = alarmLine[3].replaceAll("\\s","");
                                    analogInput.delayB =  Integer.parseInt(alarmLine[4].replaceAll("\\s",""));
                                    analogInput.digitalOutputB = databaseHelper.getDigitalOutputByNumber(deviceid, Integer.parseInt(alarmLine[5].replaceAll("\\s",""))).id;
                                    analogInput.doModeB = Integer.parseInt(alarmLine[6].replaceAll("\\s",""));
                                    analogInput.messageB = alarmLine[7];
                                    databaseHelper.updateAnalogInputAlarmB(analogInput);
                                    break;
                            }
                        }
                        break;
                    case 2:
                        //Save Digital alarms
                        digitalInput = databaseHelper.getDigitalInputByNumber(deviceid, Integer.parseInt(alarmLine[0].replaceAll("\\s","")));

                        // "H" fills the A set and "L" the B set, with the message stripped of all
                        // whitespace. The input is written back even when the letter matches
                        // neither.
                        if (digitalInput.id != 0){
                            switch (alarmLine[1].replaceAll("\\s","")){
                                case "H":
                                    //H Alarm
                                    digitalInput.enableA = 1;
                                    digitalInput.delayA = Integer.parseInt(alarmLine[2].replaceAll("\\s",""));
                                    digitalInput.messageA = alarmLine[3].replaceAll("\\s","");
                                    break;
                                case "L":
                                    //L Alarm
                                    digitalInput.enableB = 1;
                                    digitalInput.delayB = Integer.parseInt(alarmLine[2].replaceAll("\\s",""));
                                    digitalInput.messageB = alarmLine[3].replaceAll("\\s","");
                                    break;
                            }
                            databaseHelper.updateDigitalInput(digitalInput);
                        }
                        break;
                    default:
                        break;
                }
            }
            databaseHelper.closeDatabase();

            touchDevice(deviceid);
        }
    }
//++++++++++++++++++++++++++++++++++++++++I/O part++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void processIO(String wholeBody, String phoneNumber){
        // Handles an I/O reply. Once complete, each row creates or updates an analog input,
        // thermostat, digital input or digital output of the device, chosen by a numeric section
        // prefix on the row's first field.
        String[] lines = wholeBody.split("(\\r\\n|\\r|\\n)",-1);

        String[] firstSplit = lines[0].split("/");

        //get total and key;
        int total = Integer.parseInt(firstSplit[1]);
        String multipartId = firstSplit[2];
        int partsTotal = 0;
        if (firstSplit.length == 4){
            Log.d("total", total+"");
            saveKeyTotal(multipartId, total);
            partsTotal = total;
        }

        // The loop starts at 1 and leaves lineIndex on the last line. A message with only the
        // header has no lines[1] and throws IndexOutOfBoundsException, which onSmsReceived
        // catches.
        String body = "";
        int lineIndex;
        for (lineIndex = 1; lineIndex<lines.length - 1; lineIndex++){
            body+=lines[lineIndex] + "\n";
        }
        body+=lines[lineIndex];

        saveSmsPart(body, phoneNumber, multipartId, total, partsTotal);

        if (isMessageComplete(multipartId)){
            action = "com.selvitra.WEcontrol120.action.update.ui";

            String fullMessage = assembleMessage(multipartId);
            Log.d("-- DEV_IO --", fullMessage);
            Log.v("XXX total msg", fullMessage);
            String[] ioLine = fullMessage.split("\n");

            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            long deviceid = databaseHelper.getDeviceByPhone(this.phoneNumber).id;

            int fieldNumber = 0;
            int currentType = -1;
            for(int i = 0; i<ioLine.length; i++){
                Log.v("XXX line "+i, ioLine[i]);
                String[] ioItemLine = ioLine[i].split("'");

                int ioType = -1;
                Log.d("-----------------", ioItemLine[0].replaceAll("\\s","").split(":").length+"");

                // Only the first apostrophe field is examined. "1:3" gives type 1 and number 3;
                // with two colons, as in "0:2:5", the middle part is the type (2) and the third
                // part the number (5). The row text is replaced by its whitespace-free remainder
                // for joining, so joined rows lose their spaces.
                if (ioItemLine[0].replaceAll("\\s","").split(":").length == 2){
                    ioType = Integer.parseInt(ioItemLine[0].replaceAll("\\s","").split(":")[0]);
                    ioItemLine[0] = ioItemLine[0].replaceAll("\\s","").split(":")[1];
                    ioLine[i] = ioLine[i].replaceAll("\\s","").split(":")[1];
                } else if (ioItemLine[0].replaceAll("\\s","").split(":").length > 2){
                    ioType = Integer.parseInt(ioItemLine[0].replaceAll("\\s","").split(":")[1]);
                    ioItemLine[0] = ioItemLine[0].replaceAll("\\s","").split(":")[2];
                    ioLine[i] = ioLine[i].replaceAll("\\s","").split(":")[2];
                }

                // Sections and the fields they need: 1 analog input 7, 2 thermostat 10, 3 digital
                // input 6, 4 digital output 7. A missing or unknown type keeps the previous
                // section for the following rows, and rows before any section are skipped.
                switch (ioType){
                    case 1:
                        //Analog input
                        currentType = 1;
                        fieldNumber = 7;
                        break;
                    case 2:
                        //Thermostat
                        currentType = 2;
                        fieldNumber = 10;
                        break;
                    case 3:
                        //Digital input
                        currentType = 3;
                        fieldNumber = 6;
                        break;
                    case 4:
                        currentType = 4;
                        fieldNumber = 7;
                        //Digital output
                        break;
                    default:
                        break;
                }

                // A short row is joined with the next as in processAlarms; a short last row throws
                // IndexOutOfBoundsException.
                if (ioItemLine.length<fieldNumber){
                    ioLine[i+1] += " ";
                    ioItemLine = (ioLine[i]+ioLine[i+1]).split("'");
                    i++;
                }

                AnalogInput analogInput;
                DigitalInput digitalInput;
                DigitalOutput digitalOutput;
                Thermostat thermostat;

                switch (currentType){
                    case 1:
                        //save Analog input
                        Log.v("XXX AIN "+Integer.parseInt(ioItemLine[0].replaceAll("\\s","")), "param number "+fieldNumber+" == "+ioItemLine.length);
                        // Analog fields are number, name, min, max, decimals, unit and current
                        // value. Commas become dots, so "21,5" reads as 21.5 for the value. min,
                        // max and decimals are parsed as integers, so a decimal there throws
                        // NumberFormatException.
                        analogInput = databaseHelper.getAnalogInputByNumber(deviceid, Integer.parseInt(ioItemLine[0].replaceAll("\\s","")));

                        analogInput.number = Integer.parseInt(ioItemLine[0].replaceAll("\\s",""));
                        analogInput.name = ioItemLine[1].replaceAll("\\s","");
                        analogInput.min = Integer.parseInt(ioItemLine[2].replaceAll("\\s","").replaceAll(",","."));
                        analogInput.max = Integer.parseInt(ioItemLine[3].replaceAll("\\s","").replaceAll(",","."));
                        analogInput.decimals = Integer.parseInt(ioItemLine[4].replaceAll("\\s","").replaceAll(",","."));
                        analogInput.unit = ioItemLine[5].replaceAll("\\s","");
                        analogInput.status = Float.parseFloat(ioItemLine[6].replaceAll("\\s","").replaceAll(",","."));
                        analogInput.deviceId = (int)deviceid;

                        // A new row takes the inserted id so the thermostat lookup below finds
                        // rows tied to it.
                        if (analogInput.id == 0){
                            analogInput.id = (int) databaseHelper.insertAnalogInput(analogInput);
                        }else {
                            databaseHelper.updateAnalogInput(analogInput);
                        }

                        // Deleting the thermostat tied to this input means an input now reported
                        // in the analog section no longer keeps a thermostat row.
                        thermostat = databaseHelper.getThermostatByAnalogInput(analogInput.id);

                        if (thermostat.id != 0){
                            Log.v("XXX", "delete thermostat "+ thermostat.id);
                            databaseHelper.deleteThermostat(thermostat.id);
                        }

                        break;
                    case 2:
                        //save Thermostat
                        Log.v("XXX THERM "+Integer.parseInt(ioItemLine[0].replaceAll("\\s","")), "param number "+fieldNumber+" == "+ioItemLine.length);
                        // Thermostat fields are analog input number, name, min, max, hysteresis,
                        // output number, input number, option, mode and temperature. The name is
                        // also given to the analog input, and the temperature becomes its status.
                        analogInput = databaseHelper.getAnalogInputByNumber(deviceid, Integer.parseInt(ioItemLine[0].replaceAll("\\s","")));
                        digitalOutput = databaseHelper.getDigitalOutputByNumber(deviceid, Integer.parseInt(ioItemLine[5].replaceAll("\\s","")));
                        digitalInput = databaseHelper.getDigitalInputByNumber(deviceid, Integer.parseInt(ioItemLine[6].replaceAll("\\s","")));
                        thermostat = databaseHelper.getThermostatByAnalogInput(analogInput.id);

                        thermostat.name = ioItemLine[1].replaceAll("\\s","");
                        analogInput.name = ioItemLine[1].replaceAll("\\s","");
                        analogInput.deviceId = (int)deviceid;
                        thermostat.min = Integer.parseInt(ioItemLine[2].replaceAll("\\s","").replaceAll(",","."));
                        thermostat.max = Integer.parseInt(ioItemLine[3].replaceAll("\\s","").replaceAll(",","."));
                        thermostat.hysteresis = Integer.parseInt(ioItemLine[4].replaceAll("\\s","").replaceAll(",","."));
                        thermostat.digitalOutputId = digitalOutput.id;
                        thermostat.digitalInputId = digitalInput.id;
                        thermostat.option = Integer.parseInt(ioItemLine[7].replaceAll("\\s","").replaceAll(",","."));
                        thermostat.mode = ioItemLine[8].replaceAll("\\s","");
                        thermostat.temperature = Float.parseFloat(ioItemLine[9].replaceAll("\\s","").replaceAll(",","."));
                        thermostat.analogInputId = Integer.parseInt(ioItemLine[0].replaceAll("\\s",""));
                        thermostat.analogInputId = analogInput.id;
                        analogInput.status = thermostat.temperature;

                        // Referenced output and input numbers that do not exist are created as
                        // numbered rows of this device, so the thermostat links stay non-zero.
                        if (digitalOutput.id == 0){
                            digitalOutput.number = Integer.parseInt(ioItemLine[5].replaceAll("\\s",""));
                            digitalOutput.deviceId = (int)deviceid;
                            thermostat.digitalOutputId = (int)databaseHelper.insertDigitalOutput(digitalOutput);
                        }

                        if (digitalInput.id == 0){
                            digitalInput.number = Integer.parseInt(ioItemLine[6].replaceAll("\\s",""));
                            digitalInput.deviceId = (int)deviceid;
                            thermostat.digitalInputId = (int)databaseHelper.insertDigitalInput(digitalInput);
                        }

                        // A new analog input is inserted and its id becomes the thermostat's link;
                        // an existing one is updated with the new name and status.
                        if (analogInput.id == 0){
                            thermostat.analogInputId = (int)databaseHelper.insertAnalogInput(analogInput);
                        }else {
                            databaseHelper.updateAnalogInput(analogInput);
                        }

                        // The thermostat found by analog input id is updated, or inserted when the
                        // lookup gave id 0.
                        if (thermostat.id == 0){
                            databaseHelper.insertThermostat(thermostat);
                        }else {
                            databaseHelper.updateThermostat(thermostat);
                        }

                        break;
                    case 3:
                        //save Digital input
                        Log.v("XXX DIN "+Integer.parseInt(ioItemLine[0].replaceAll("\\s","")), "param number "+fieldNumber+" == "+ioItemLine.length);
                        // Digital input fields are number, name, mode, on label, off label and
                        // status.
                        digitalInput = databaseHelper.getDigitalInputByNumber(deviceid, Integer.parseInt(ioItemLine[0].replaceAll("\\s","")));

                        digitalInput.name = ioItemLine[1].replaceAll("\\s","");
                        digitalInput.number = Integer.parseInt(ioItemLine[0].replaceAll("\\s",""));
                        digitalInput.mode = Integer.parseInt(ioItemLine[2].replaceAll("\\s",""));
                        digitalInput.onLabel = ioItemLine[3].replaceAll("\\s","");
                        digitalInput.offLabel = ioItemLine[4].replaceAll("\\s","");
                        digitalInput.status = Integer.parseInt(ioItemLine[5].replaceAll("\\s",""));
                        digitalInput.deviceId = (int)deviceid;

                        // Type 1 reads fields 6 to 9, which is more than fieldNumber 6 guarantees.
                        // Note that status and linkOption take swapped indices here, with index 5
                        // going to linkOption.
                        if (digitalInput.mode == 1){
                            digitalInput.status = Integer.parseInt(ioItemLine[6].replaceAll("\\s",""));
                            digitalOutput = databaseHelper.getDigitalOutputByNumber(deviceid, Integer.parseInt(ioItemLine[9].replaceAll("\\s","")));
                            digitalInput.linkOption = Integer.parseInt(ioItemLine[5].replaceAll("\\s",""));
                            digitalInput.linkMode = Integer.parseInt(ioItemLine[7].replaceAll("\\s",""));
                            digitalInput.linkValue = Integer.parseInt(ioItemLine[8].replaceAll("\\s",""));
                            digitalInput.digitalOutputId = digitalOutput.id;

                            // The output named by field 9 is created with that number when
                            // missing, and written back unchanged when it exists.
                            if (digitalOutput.id == 0){
                                digitalOutput.number = Integer.parseInt(ioItemLine[9].replaceAll("\\s",""));
                                digitalOutput.deviceId = (int)deviceid;
                                digitalInput.digitalOutputId = (int) databaseHelper.insertDigitalOutput(digitalOutput);
                            }else {
                                databaseHelper.updateDigitalOutput(digitalOutput);
                            }
                        }

                        if (digitalInput.id == 0){
                            databaseHelper.insertDigitalInput(digitalInput);
                        }else {
                            databaseHelper.updateDigitalInput(digitalInput);
                        }
                        break;
                    case 4:
                        //save Digital output
                        Log.v("XXX DOUT "+Integer.parseInt(ioItemLine[0].replaceAll("\\s","")), "param number "+fieldNumber+" == "+ioItemLine.length);

                        Log.d("------DO-----", ioItemLine[0]+"");

                        // Digital output fields are number, name, mode, label for 1, label for 0,
                        // option, and state kept as text. Modes 2 and 3 also read a pulse from
                        // field 7, so those rows need eight fields.
                        digitalOutput = databaseHelper.getDigitalOutputByNumber(deviceid, Integer.parseInt(ioItemLine[0].replaceAll("\\s","")));

                        digitalOutput.name = ioItemLine[1].replaceAll("\\s","");
                        digitalOutput.number = Integer.parseInt(ioItemLine[0].replaceAll("\\s",""));
                        digitalOutput.mode = Integer.parseInt(ioItemLine[2].replaceAll("\\s",""));
                        digitalOutput.label1 = ioItemLine[3].replaceAll("\\s","");
                        digitalOutput.label0 = ioItemLine[4].replaceAll("\\s","");
                        digitalOutput.option = Integer.parseInt(ioItemLine[5].replaceAll("\\s",""));
                        digitalOutput.state = ioItemLine[6].replaceAll("\\s","");
                        digitalOutput.deviceId = (int)deviceid;

                        if (digitalOutput.mode == 3 || digitalOutput.mode == 2){
                            digitalOutput.pulse = Integer.parseInt(ioItemLine[7].replaceAll("\\s",""));
                        }
                        if (digitalOutput.id == 0){
                            databaseHelper.insertDigitalOutput(digitalOutput);
                        }else {
                            databaseHelper.updateDigitalOutput(digitalOutput);
                        }
                        break;
                    default:
                        break;
                }
            }

            // One helper served all rows; after closing it, touchDevice stamps the device.
            databaseHelper.closeDatabase();

            touchDevice(deviceid);
        }
    }

//+++++++++++++++++++++Configuration Part++++++++++++++++++++++++++++++++++++++

    private void processConfig(String wholeBody, String phoneNumber){

        // Handles a full configuration reply. Its header has no type: it is part/key, with a third
        // field marking the part that carries the total, so each field sits one place earlier than
        // in typed headers. Splitting on runs of line breaks drops blank and trailing empty lines.
        String[] lines = wholeBody.split("[\\r\\n]+");
        Log.d("-----", lines.length+"");

        String[] firstSplit = lines[0].split("/");

        // Example "3/ab/1" gives total 3 and key "ab", and its three fields cause the key total to
        // be saved; "2/ab" stores part 2 with total 0.
        int total = Integer.parseInt(firstSplit[0]);
        String multipartId = firstSplit[1];
        int partsTotal = 0;
        if (firstSplit.length == 3){
            Log.d("total", total+"");

            saveKeyTotal(multipartId, total);
            partsTotal = total;
        }

        String body = "";
        int lineIndex;
        // As in processIO, a header-only message has no lines[1] and throws
        // IndexOutOfBoundsException.
        for (lineIndex = 1; lineIndex<lines.length - 1; lineIndex++){
            body+=lines[lineIndex] + "\n";
        }
        body+=lines[lineIndex];

        saveSmsPart(body, phoneNumber, multipartId, total, partsTotal);

        // Parts before the last leave the configuration action set by dispatchMessage.
        if (isMessageComplete(multipartId)){

            String fullMessage = assembleMessage(multipartId);
            Log.d("--Multipart message--", fullMessage);

            // The first line holds device settings; later lines are records, each section opened
            // by an "N:" prefix whose number picks the record kind in the switch below.
            String[] configLines = fullMessage.split("[\\r\\n]+");

            // confId carries the current section across lines; lines before the first prefix keep
            // -1 and fall into default.
            int confId = -1;

            Log.d("--------------------","-----------------------");
            for (int x = 0; x<configLines.length; x++){
                Log.d(configLines[x]," ");
            }
            // deviceId stays 0 unless the first line has exactly 13 fields, and every record and
            // the cleanup below use this id.
            long deviceId = 0;

            // These collect the highest analog, input and output numbers met in records, for the
            // cleanup after the loop.
            int maxOutputNumber = 0;
            int maxInputNumber = 0;
            int maxAnalogNumber = 0;

            for (int i = 0; i<configLines.length; i++){

                if(i==0){

                    String[] deviceSettings = configLines[i].split("'");

                    // Same 13-field layout as processSettings, plus signal from field 12.
                    // touchDevice is not called; this write sets lastUpdate itself.
                    if (deviceSettings.length == 13){
                        DatabaseHelper databaseHelper = new DatabaseHelper(context);

                        Device device = databaseHelper.getDeviceByPhone(this.phoneNumber);
                        device.model = deviceSettings[0];
                        device.description = deviceSettings[2];
                        device.autoTimeUpdate = Integer.parseInt(deviceSettings[4].replaceAll("\\s",""));  // enable auto time update
                        device.autoTime = Integer.parseInt(deviceSettings[5].replaceAll("\\s",""));  // enable auto time
                        device.priceOne = Integer.parseInt(deviceSettings[6].replaceAll("\\s",""));  // price one
                        device.priceMore = Integer.parseInt(deviceSettings[7].replaceAll("\\s",""));  // price more
                        device.dataConnected = Integer.parseInt(deviceSettings[8].replaceAll("\\s",""));  // dta set for connected phones
                        device.dataDisconnected = Integer.parseInt(deviceSettings[9].replaceAll("\\s",""));   // dta set for disconnected phones
                        device.clockTime = deviceSettings[10]; // clock time
                        device.signalThreshold = Integer.parseInt(deviceSettings[11].replaceAll("\\s",""));  // signal threshold
                        device.signal = Integer.parseInt(deviceSettings[12].replaceAll("\\s",""));
                        device.configured = 1;

                        deviceId = device.id;

                        device.lastUpdate = databaseHelper.getCurrentDateTime();
                        databaseHelper.updateDevice(device);
                        databaseHelper.closeDatabase();
                    }
                }
                else {
                    String item = configLines[i];

                    boolean joinRow = false;

                    // substring(0,4) below needs four characters, so a shorter line is joined with
                    // the next. String.replace takes its pattern literally, and split already
                    // removed line breaks, so item is just the two lines back to back. A short
                    // last line throws IndexOutOfBoundsException.
                    if (configLines[i].length()<4){
                        item = configLines[i].replace("[\\r\\n]+","") + configLines[i + 1];
                        joinRow = true;
                    }
                    // The prefix is looked for in the first four characters: "1:3'..." splits into
                    // "1" and "3'" and opens section 1, and "10:5" opens section 10. Without a
                    // colon there, the line continues the current section, and split(":", 2) below
                    // keeps any later colons in the data.
                    if (item.substring(0,4).split(":").length == 2){
                        if (item.substring(0,4).split(":")[0].replaceAll(" ","").replaceAll("\\s","").matches("[0-9]+")){
                            confId =Integer.parseInt(item.substring(0,4).split(":")[0].replaceAll("\\s",""));

                            // For a joined line, the merged text minus its prefix goes into the
                            // following slot, because the switch reads configLines[i] after i has
                            // advanced.
                            if (joinRow){
                                configLines[i + 1] = (configLines[i].replace("[\\r\\n]+","") + configLines[i + 1]).split(":", 2)[1];
                                i++;
                                // The absorbed row takes the joined row, so the loop does not process it as
                                // its own row.
                            }
                            else{
                                configLines[i] = configLines[i].split(":", 2)[1];
                            }
                            Log.d("conf_id", ""+confId);
                        }
                    }

                    // Record kinds: 0 user, 1 analog input, 2 analog alarm, 3 thermostat, 4
                    // digital input, 5 digital alarm, 6 digital output with rings, 7 expansion, 8
                    // command, 9 port, 10 ring. Cases 0 to 10 each open and close their own
                    // helper. A record with too few fields is glued to the next line, which the
                    // loop then skips; only case 0 appends a space first.
                    switch (confId){
                        case 0: {
                            // Same trailing-space and join rule as processUsers, with seven fields
                            // because no start or end time follows the links.
                            configLines[i] = configLines[i]+" ";
                            String[] userLine = configLines[i].split("'");

                            if (userLine.length<7){
                                configLines[i+1] += " ";
                                userLine = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper databaseHelper = new DatabaseHelper(context);

                            // Same user mapping and link rebuilding as processUsers, except that
                            // new linked inputs and outputs get their number set before insert.
                            User user = databaseHelper.getUserByPhone(deviceId, userLine[0]);

                            //saving user objects
                            user.phoneNumber = userLine[0];
                            user.name = userLine[1];
                            user.callOption = Integer.parseInt(userLine[2].replaceAll("\\s",""));
                            user.smsOption = Integer.parseInt(userLine[3].replaceAll("\\s",""));
                            user.alarmEnabled = Integer.parseInt(userLine[4].replaceAll("\\s",""));
                            user.alarms = user.alarmEnabled;
                            user.alarmEnabled = (user.alarmEnabled == 0)? 0:1;
                            user.level = Integer.parseInt(userLine[5].replaceAll("\\s",""));
                            user.deviceId = (int)deviceId;

                            int userId = user.id;
                            if (userId == 0){
                                userId = (int) databaseHelper.insertUser(user);
                            }else{
                                databaseHelper.updateUser(user);
                            }
                            //Delete all analog inputs, digital inputs and outputs linked with this user
                            databaseHelper.deleteUserAnalogInputs(userId);
                            databaseHelper.deleteUserDigitalInputs(userId);
                            databaseHelper.deleteUserDigitalOutputs(userId);

                            //save digital inputs
                            String links = userLine[6];
                            String[] digitalInput = new String[0];
                            String[] digitalOutput = new String[0];
                            String[] analogInput = new String[0];
                            if(links.contains("DI") && links.contains("DO") && links.contains("AI")){
                                digitalInput = links.split("DI")[1].split("DO")[0].split(",");
                                digitalOutput= links.split("DO")[1].split("AI")[0].split(",");
                                analogInput= links.split("AI")[1].split(",");
                            }else if(links.contains("DI") && links.contains("DO")){
                                digitalInput = links.split("DI")[1].split("DO")[0].split(",");
                                digitalOutput= links.split("DO")[1].split(",");
                            }else if(links.contains("DI") && links.contains("AI")){
                                digitalInput = links.split("DI")[1].split("AI")[0].split(",");
                                analogInput= links.split("AI")[1].split(",");
                            }else if(links.contains("DI")){
                                digitalInput = links.split("DI")[1].split(",");
                            }else if(links.contains("DO") && links.contains("AI")){
                                digitalOutput= links.split("DO")[1].split("AI")[0].split(",");
                                analogInput= links.split("AI")[1].split(",");
                            }else if(links.contains("DO")){
                                digitalOutput= links.split("DO")[1].split(",");
                            }else if(links.contains("AI")){
                                analogInput= links.split("AI")[1].split(",");
                            }

                            if (digitalInput.length>0){
                                DigitalInput dinInput;
                                DigitalInputLink digitalInputLink;
                                digitalInputLink = new DigitalInputLink();
                                for(int di = 0; di<digitalInput.length; di++){
                                    dinInput = databaseHelper.getDigitalInputByNumber(deviceId, Integer.parseInt(digitalInput[di].replaceAll("\\s", "")));

                                    long digId = dinInput.id;
                                    dinInput.deviceId = (int)deviceId;
                                    if (digId == 0){
                                        dinInput.number = Integer.parseInt(digitalInput[di].replaceAll("\\s", ""));
                                        digId = databaseHelper.insertDigitalInput(dinInput);
                                    }

                                    digitalInputLink.digitalInputId = (int)digId;
                                    digitalInputLink.userId = userId;

                                    databaseHelper.insertUserDigitalInput(digitalInputLink);
                                }
                            }

                            if (digitalOutput.length>0){
                                DigitalOutput digOut;
                                DigitalOutputLink digitalOutputLink;
                                digitalOutputLink = new DigitalOutputLink();
                                for (int dout = 0; dout < digitalOutput.length; dout++){
                                    digOut = databaseHelper.getDigitalOutputByNumber(deviceId, Integer.parseInt(digitalOutput[dout].replaceAll("\\s", "")));

                                    digOut.deviceId = (int)deviceId;
                                    long digOutId = digOut.id;
                                    if (digOutId == 0){
                                        digOut.number = Integer.parseInt(digitalOutput[dout].replaceAll("\\s", ""));
                                        digOutId = databaseHelper.insertDigitalOutput(digOut);
                                    }

                                    digitalOutputLink.digitalOutputId = (int)digOutId;
                                    digitalOutputLink.userId = userId;

                                    databaseHelper.insertUserDigitalOutput(digitalOutputLink);
                                }
                            }

                            if (analogInput.length>0){
                                AnalogInput anaInput;
                                AnalogInputLink analogInputLink;
                                analogInputLink = new AnalogInputLink();
                                for(int ani = 0; ani<analogInput.length; ani++){
                                    anaInput = databaseHelper.getAnalogInputByNumber(deviceId, Integer.parseInt(analogInput[ani].replaceAll("\\s","")));

                                    anaInput.deviceId = (int)deviceId;

                                    long anaInputId =  anaInput.id;
                                    if (anaInputId == 0){
                                        anaInput.number = Integer.parseInt(analogInput[ani].replaceAll("\\s",""));
                                        anaInputId = databaseHelper.insertAnalogInput(anaInput);
                                    }

                                    analogInputLink.analogInputId = (int)anaInputId;
                                    analogInputLink.userId = userId;

                                    databaseHelper.insertUserAnalogInput(analogInputLink);
                                }
                            }

                            databaseHelper.closeDatabase();

                            break;
                        }
                        case 1:
                            // Analog input fields are number, name, min, max, decimals, unit and
                            // value; name and unit keep their spaces.
                            String[] analogInput = configLines[i].split("'");
                            if(analogInput.length<7){
                                analogInput = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper databaseHelper = new DatabaseHelper(context);

                            AnalogInput analogInputObj = databaseHelper.getAnalogInputByNumber(deviceId, Integer.parseInt(analogInput[0].replaceAll("\\s","")));

                            analogInputObj.name = analogInput[1];
                            analogInputObj.min = Integer.parseInt(analogInput[2].replaceAll("\\s",""));
                            analogInputObj.max = Integer.parseInt(analogInput[3].replaceAll("\\s",""));
                            analogInputObj.decimals = Integer.parseInt(analogInput[4].replaceAll("\\s",""));
                            analogInputObj.unit = analogInput[5];

                            // The value uses a comma as decimal mark: "21,5" splits into "21" and
                            // "5" and reads as 21.5, "21" reads as 21.0, and a third comma part is
                            // ignored.
                            String[] valueParts = analogInput[6].replaceAll("\\s","").split(",");

                            float value = 0;

                            if (valueParts.length>0){
                                value = Float.parseFloat(valueParts[0]);
                            }
                            if (valueParts.length>1){
                                value = Float.parseFloat(valueParts[0]+"."+valueParts[1]);
                            }

                            analogInputObj.status = value;

                            Log.d("----1", value+"");

                            analogInputObj.deviceId = (int)deviceId;

                            // A new input gets its number before insert, and the largest number
                            // seen feeds the cleanup after the loop.
                            if (analogInputObj.id == 0){
                                analogInputObj.number = Integer.parseInt(analogInput[0].replaceAll("\\s",""));
                                databaseHelper.insertAnalogInput(analogInputObj);
                            }else {
                                databaseHelper.updateAnalogInput(analogInputObj);
                            }

                            if (analogInputObj.number > maxAnalogNumber){
                                maxAnalogNumber = analogInputObj.number;
                            }

                            databaseHelper.closeDatabase();
                            break;

                        case 2:
                            // Analog alarm fields are input number, A or B, threshold as an
                            // integer, high/low, delay, output number, mode and message. The alarm
                            // is found by analog input id and the A/B text as received, spaces
                            // included.
                            String[] alarm_ai = configLines[i].split("'");
                            if(alarm_ai.length<8){
                                alarm_ai = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper databaseHelperAi = new DatabaseHelper(context);

                            AnalogInput alarmAiInput = databaseHelperAi.getAnalogInputByNumber(deviceId, Integer.parseInt(alarm_ai[0].replaceAll("\\s","")));

                            AlarmAi alarmAi = databaseHelperAi.getAlarmAi(alarmAiInput.id, alarm_ai[1]);
                            alarmAi.ab = alarm_ai[1];
                            alarmAi.threshold = Integer.parseInt(alarm_ai[2].replaceAll("\\s",""));
                            alarmAi.hl = alarm_ai[3];
                            alarmAi.delay = Integer.parseInt(alarm_ai[4].replaceAll("\\s",""));

                            DigitalOutput digitalOutputAi = databaseHelperAi.getDigitalOutputByNumber(deviceId, Integer.parseInt(alarm_ai[5].replaceAll("\\s","")));

                            // A missing output is created with its number so the alarm points at a
                            // stored row.
                            if (digitalOutputAi.id == 0){
                                digitalOutputAi.number = Integer.parseInt(alarm_ai[5].replaceAll("\\s",""));
                                digitalOutputAi.deviceId = (int)deviceId;
                                digitalOutputAi.id = (int) databaseHelperAi.insertDigitalOutput(digitalOutputAi);
                            }

                            alarmAi.digitalOutputId = digitalOutputAi.id;
                            alarmAi.mode = Integer.parseInt(alarm_ai[6].replaceAll("\\s",""));
                            alarmAi.message = alarm_ai[7];

                            // analogInputId is set only for a new alarm; an existing one keeps its
                            // link.
                            if (alarmAi.id == 0){
                                alarmAi.analogInputId = alarmAiInput.id;
                                databaseHelperAi.insertAlarmAi(alarmAi);
                            }else {
                                databaseHelperAi.updateAlarmAi(alarmAi);
                            }

                            databaseHelperAi.closeDatabase();

                            break;
                        case 3:
                            // Thermostat fields are analog input number, name, min, max,
                            // hysteresis, output number, input number, temperature as an integer,
                            // mode, and current reading with a comma decimal mark.
                            String[] thermostat = configLines[i].split("'");
                            if(thermostat.length<10){
                                thermostat = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper databaseHelperTherm = new DatabaseHelper(context);

                            AnalogInput analogInputTherm = databaseHelperTherm.getAnalogInputByNumber(deviceId, Integer.parseInt(thermostat[0].replaceAll("\\s","")));

                            // A missing analog input is created as a degree-Celsius input with two
                            // decimals, the thermostat's name and range, and the current reading.
                            if(analogInputTherm.id == 0){
                                analogInputTherm.number = Integer.parseInt(thermostat[0].replaceAll("\\s",""));
                                analogInputTherm.unit = "\u00B0C";
                                analogInputTherm.min = Integer.parseInt(thermostat[2].replaceAll("\\s",""));
                                analogInputTherm.max = Integer.parseInt(thermostat[3].replaceAll("\\s",""));
                                analogInputTherm.deviceId = (int)deviceId;
                                analogInputTherm.decimals = 2;
                                analogInputTherm.name = thermostat[1];


                                String[] readingParts= thermostat[9].replaceAll("\\s","").split(",");

                                float reading = 0;

                                if (readingParts.length>0){
                                    reading = Float.parseFloat(readingParts[0]);
                                }
                                if (readingParts.length>1){
                                    reading = Float.parseFloat(readingParts[0]+"."+readingParts[1]);
                                }

                                analogInputTherm.status = reading;

                                Log.d("----2", reading+"");

                                analogInputTherm.id = (int)databaseHelperTherm.insertAnalogInput(analogInputTherm);
                            }

                            Thermostat thermostatObj = databaseHelperTherm.getThermostatByAnalogInput(analogInputTherm.id);

                            DigitalInput digitalInputTherm = databaseHelperTherm.getDigitalInputByNumber(deviceId, Integer.parseInt(thermostat[6].replaceAll("\\s","")));

                            if (digitalInputTherm.id == 0){
                                digitalInputTherm.number = Integer.parseInt(thermostat[6].replaceAll("\\s",""));
                                digitalInputTherm.deviceId = (int)deviceId;
                                digitalInputTherm.id = (int) databaseHelperTherm.insertDigitalInput(digitalInputTherm);
                            }

                            DigitalOutput digitalOutputTherm = databaseHelperTherm.getDigitalOutputByNumber(deviceId, Integer.parseInt(thermostat[5].replaceAll("\\s","")));

                            if (digitalOutputTherm.id == 0){
                                digitalOutputTherm.number = Integer.parseInt(thermostat[5].replaceAll("\\s",""));
                                digitalOutputTherm.deviceId = (int)deviceId;
                                digitalOutputTherm.id = (int) databaseHelperTherm.insertDigitalOutput(digitalOutputTherm);
                            }

                            thermostatObj.analogInputId = analogInputTherm.id;
                            thermostatObj.name = thermostat[1];
                            thermostatObj.min = Integer.parseInt(thermostat[2].replaceAll("\\s",""));
                            thermostatObj.max = Integer.parseInt(thermostat[3].replaceAll("\\s",""));
                            thermostatObj.hysteresis = Integer.parseInt(thermostat[4].replaceAll("\\s",""));
                            thermostatObj.digitalOutputId = digitalOutputTherm.id;
                            thermostatObj.digitalInputId = digitalInputTherm.id;
                            thermostatObj.temperature = Integer.parseInt(thermostat[7].replaceAll("\\s",""));
                            thermostatObj.mode = thermostat[8];

                            // The reading is parsed again for inputs that already existed; both
                            // paths then update the input with reading and unit, so a new input is
                            // written at insert and again here.
                            String[] readingParts = thermostat[9].replaceAll("\\s","").split(",");

                            float reading = 0;

                            if (readingParts.length>0){
                                reading = Float.parseFloat(readingParts[0]);
                            }
                            if (readingParts.length>1){
                                reading = Float.parseFloat(readingParts[0]+"."+readingParts[1]);
                            }

                            analogInputTherm.status = reading;

                            Log.d("----3", reading+"");

                            analogInputTherm.unit = "\u00B0C";

                            databaseHelperTherm.updateAnalogInput(analogInputTherm);

                            if (thermostatObj.id == 0){
                                databaseHelperTherm.insertThermostat(thermostatObj);
                            }else {
                                databaseHelperTherm.updateThermostat(thermostatObj);
                            }

                            // Thermostat inputs count toward the analog maximum like plain analog
                            // records.
                            if (analogInputTherm.number > maxAnalogNumber){
                                maxAnalogNumber = analogInputTherm.number;
                            }

                            databaseHelperTherm.closeDatabase();

                            break;
                        case 4:
                            // Digital input fields are number, name, mode, on label, off label and
                            // status, optionally followed by link option, link mode, link value
                            // and output number. With more than six fields, all of fields 6 to 9
                            // are read, and the output is created if missing.
                            String[] digitalInput = configLines[i].split("'");
                            if(digitalInput.length<6){
                                digitalInput = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper dbHelper  = new DatabaseHelper(context);

                            DigitalInput digitalInputObj = dbHelper.getDigitalInputByNumber(deviceId, Integer.parseInt(digitalInput[0].replaceAll("\\s","")));

                            digitalInputObj.deviceId = (int)deviceId;
                            digitalInputObj.number=Integer.parseInt(digitalInput[0].replaceAll("\\s",""));
                            digitalInputObj.name = digitalInput[1];
                            digitalInputObj.mode = Integer.parseInt(digitalInput[2].replaceAll("\\s",""));
                            digitalInputObj.onLabel = digitalInput[3];
                            digitalInputObj.offLabel = digitalInput[4];
                            digitalInputObj.status = Integer.parseInt(digitalInput[5].replaceAll("\\s",""));

                            if (digitalInput.length>6){
                                DigitalOutput digitalOutputDi = dbHelper.getDigitalOutputByNumber(deviceId, Integer.parseInt(digitalInput[9].replaceAll("\\s","")));

                                if (digitalOutputDi.id == 0){
                                    digitalOutputDi.number = Integer.parseInt(digitalInput[9].replaceAll("\\s",""));
                                    digitalOutputDi.deviceId = (int)deviceId;
                                    digitalOutputDi.id = (int) dbHelper.insertDigitalOutput(digitalOutputDi);
                                }

                                digitalInputObj.linkOption = Integer.parseInt(digitalInput[6].replaceAll("\\s",""));
                                digitalInputObj.linkMode = Integer.parseInt(digitalInput[7].replaceAll("\\s",""));
                                digitalInputObj.linkValue = Integer.parseInt(digitalInput[8].replaceAll("\\s",""));
                                digitalInputObj.digitalOutputId = digitalOutputDi.id;
                            }

                            if (digitalInputObj.id == 0){
                                dbHelper.insertDigitalInput(digitalInputObj);
                            } else {
                                dbHelper.updateDigitalInput(digitalInputObj);
                            }

                            // The largest input number seen feeds the cleanup after the loop.
                            if (digitalInputObj.number > maxInputNumber){
                                maxInputNumber = digitalInputObj.number;
                            }

                            dbHelper.closeDatabase();

                            break;

                        case 5:
                            Log.d("Alarm di", configLines[i]);
                            // Digital alarm fields are input number, H or L, delay, and message
                            // with whitespace removed; the alarm is found by input id and the
                            // stripped H/L letter.
                            String[] alarm_di = configLines[i].split("'");
                            if(alarm_di.length<4){
                                alarm_di = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper databaseHelperDi = new DatabaseHelper(context);

                            DigitalInput digitalInputDi = databaseHelperDi.getDigitalInputByNumber(deviceId, Integer.parseInt(alarm_di[0].replaceAll("\\s","")));

                            Alarm alarm = databaseHelperDi.getAlarmDi(digitalInputDi.id,alarm_di[1].replaceAll("\\s",""));

                            alarm.hl = alarm_di[1].replaceAll("\\s","");
                            alarm.delay = Integer.parseInt(alarm_di[2].replaceAll("\\s",""));
                            alarm.message = alarm_di[3].replaceAll("\\s","");
                            alarm.digitalInputId = digitalInputDi.id;

                            if (alarm.id == 0){
                                databaseHelperDi.insertAlarmDi(alarm);
                            }else {
                                databaseHelperDi.updateAlarmDi(alarm);
                            }

                            databaseHelperDi.closeDatabase();
                            break;

                        case 6:
                            // Digital output fields are number, name, mode, label for 1, label for
                            // 0, option and state, then an optional pulse and ring entries. The
                            // state is parsed and turned back into text, so " 01" is stored as
                            // "1"; pulse defaults to 0.
                            String[] digitalOutput = configLines[i].split("'");
                            if(digitalOutput.length<7){
                                digitalOutput = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DatabaseHelper databaseHelperOut  = new DatabaseHelper(context);

                            DigitalOutput digitalOutputObj = databaseHelperOut.getDigitalOutputByNumber(deviceId, Integer.parseInt(digitalOutput[0].replaceAll("\\s","")));

                            digitalOutputObj.name = digitalOutput[1];
                            digitalOutputObj.mode = Integer.parseInt(digitalOutput[2].replaceAll("\\s",""));
                            digitalOutputObj.label1 = digitalOutput[3];
                            digitalOutputObj.label0 = digitalOutput[4];
                            digitalOutputObj.option = Integer.parseInt(digitalOutput[5].replaceAll("\\s",""));
                            digitalOutputObj.state = Integer.parseInt(digitalOutput[6].replaceAll("\\s","")) + "";
                            digitalOutputObj.pulse = 0;
                            digitalOutputObj.deviceId = (int)deviceId;

                            if (digitalOutput.length>7){
                                digitalOutputObj.pulse = Integer.parseInt(digitalOutput[7].replaceAll("\\s",""));
                            }

                            if (digitalOutputObj.id == 0){
                                digitalOutputObj.number = Integer.parseInt(digitalOutput[0].replaceAll("\\s",""));
                                digitalOutputObj.id = (int)databaseHelperOut.insertDigitalOutput(digitalOutputObj);
                            } else {
                                databaseHelperOut.updateDigitalOutput(digitalOutputObj);
                            }

                            if (digitalOutputObj.number > maxOutputNumber){
                                maxOutputNumber = digitalOutputObj.number;
                            }

                            // Fields from index 8 are ring entries "phone:mode". With more than
                            // seven fields the output's rings are deleted first, even when no
                            // entry follows the pulse. An entry is inserted only when its phone
                            // matches a stored user of the device, so an entry "P:2" for a stored
                            // user P gives a ring with mode 2 on this output, and unknown numbers
                            // are dropped.
                            Ring ringObjLinked;
                            int linkedIndex = 8;
                            if (digitalOutput.length>7){
                                //Delete old links other new links
                                databaseHelperOut.deleteRingsByOutput(digitalOutputObj.id);
                                while (digitalOutput.length>linkedIndex){
                                    String[] ringInfo = digitalOutput[linkedIndex].split(":");
                                    User userLinkRing =  databaseHelperOut.getUserByPhone(deviceId, ringInfo[0]);

                                    if (userLinkRing.id != 0){
                                        ringObjLinked = new Ring();
                                        ringObjLinked.mode = Integer.parseInt(ringInfo[1].replaceAll("\\s",""));
                                        ringObjLinked.userId = userLinkRing.id;
                                        ringObjLinked.digitalOutputId = digitalOutputObj.id;
                                        databaseHelperOut.insertRing(ringObjLinked);
                                    }
                                    linkedIndex++;
                                }
                            }
                            databaseHelperOut.closeDatabase();
                            break;

                        case 7:
                            DatabaseHelper databaseHelperExp = new DatabaseHelper(context);
                            // Expansion fields are type and address, looked up together; an
                            // expansion already stored is not written again.
                            String[] expansion = configLines[i].split("'");
                            if(expansion.length<2){
                                expansion = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }
                            Expansion expansionObj = databaseHelperExp.getExpansionByTypeAddress(deviceId, Integer.parseInt(expansion[0].replaceAll("\\s","")), Integer.parseInt(expansion[1].replaceAll("\\s","")));

                            expansionObj.address = Integer.parseInt(expansion[1].replaceAll("\\s",""));
                            expansionObj.type = Integer.parseInt(expansion[0].replaceAll("\\s",""));
                            expansionObj.deviceId = (int)deviceId;

                            int maxNumberInputTemp = 0;
                            int maxNumberOutputTemp = 0;
                            int maxNumberAnalogTemp = 0;
                            // A new expansion adds numbered placeholder rows after the device's
                            // current highest number: type 1 adds 16 digital inputs, 2 adds 8
                            // outputs, 3 adds 8 inputs and 4 outputs, 4 adds 16 outputs, and 5
                            // adds 4 analog inputs. With inputs up to 8, type 1 adds inputs 9 to
                            // 24. Placeholder numbers are not counted into the maxima used by the
                            // cleanup.
                            if (expansionObj.id == 0){
                                databaseHelperExp.insertExpansion(expansionObj);
                                switch (expansionObj.type){
                                    case 1:
                                        maxNumberInputTemp = databaseHelperExp.getMaxDigitalInputNumber(deviceId);

                                        for (int ix = maxNumberInputTemp+1; ix<maxNumberInputTemp+17;ix++){
                                            DigitalInput digitalInputTemp = new DigitalInput();
                                            digitalInputTemp.deviceId = (int)deviceId;
                                            digitalInputTemp.number = ix;

                                            databaseHelperExp.insertDigitalInput(digitalInputTemp);
                                        }
                                        break;
                                    case 2:
                                        maxNumberOutputTemp = databaseHelperExp.getMaxDigitalOutputNumber(deviceId);

                                        for (int ix = maxNumberOutputTemp+1; ix<maxNumberOutputTemp+9;ix++){
                                            DigitalOutput digitalOutputTemp = new DigitalOutput();
                                            digitalOutputTemp.deviceId = (int)deviceId;
                                            digitalOutputTemp.number = ix;

                                            databaseHelperExp.insertDigitalOutput(digitalOutputTemp);
                                        }
                                        break;
                                    case 3:
                                        maxNumberInputTemp = databaseHelperExp.getMaxDigitalInputNumber(deviceId);

                                        for (int ix = maxNumberInputTemp+1; ix<maxNumberInputTemp+9;ix++){
                                            DigitalInput digitalInputTemp = new DigitalInput();
                                            digitalInputTemp.deviceId = (int)deviceId;
                                            digitalInputTemp.number = ix;

                                            databaseHelperExp.insertDigitalInput(digitalInputTemp);
                                        }

                                        maxNumberOutputTemp = databaseHelperExp.getMaxDigitalOutputNumber(deviceId);

                                        for (int ix = maxNumberOutputTemp+1; ix<maxNumberOutputTemp+5;ix++){
                                            DigitalOutput digitalOutputTemp = new DigitalOutput();
                                            digitalOutputTemp.deviceId = (int)deviceId;
                                            digitalOutputTemp.number = ix;

                                            databaseHelperExp.insertDigitalOutput(digitalOutputTemp);
                                        }
                                        break;
                                    case 4:
                                        maxNumberOutputTemp = databaseHelperExp.getMaxDigitalOutputNumber(deviceId);

                                        for (int ix = maxNumberOutputTemp+1; ix<maxNumberOutputTemp+17;ix++){
                                            DigitalOutput digitalOutputTemp = new DigitalOutput();
                                            digitalOutputTemp.deviceId = (int)deviceId;
                                            digitalOutputTemp.number = ix;

                                            databaseHelperExp.insertDigitalOutput(digitalOutputTemp);
                                        }
                                        break;
                                    case 5:
                                        maxNumberAnalogTemp = databaseHelperExp.getMaxAnalogInputNumber(deviceId);

                                        for (int ix = maxNumberAnalogTemp+1; ix<maxNumberAnalogTemp+5;ix++){
                                            AnalogInput analogInputTemp = new AnalogInput();
                                            analogInputTemp.deviceId = (int)deviceId;
                                            analogInputTemp.number = ix;

                                            databaseHelperExp.insertAnalogInput(analogInputTemp);
                                        }
                                        break;
                                }
                            }

                            databaseHelperExp.closeDatabase();
                            break;

                        case 8:
                            DatabaseHelper databaseHelperCommand = new DatabaseHelper(context);
                            // Command fields are input number, high/low, user phone and command
                            // number. The row is looked up by device, user id and input id, and an
                            // id 0 result is inserted.
                            String[] command = configLines[i].split("'");
                            if(command.length<4){
                                command = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            DigitalInput digitalInputCommand = databaseHelperCommand.getDigitalInputByNumber(deviceId, Integer.parseInt(command[0].replaceAll("\\s","")));
                            User userCommand = databaseHelperCommand.getUserByPhone(deviceId,command[2]);

                            Command commandObj = databaseHelperCommand.getCommand(deviceId, userCommand.id, digitalInputCommand.id);

                            commandObj.digitalInputId = digitalInputCommand.id;
                            commandObj.hl = command[1];
                            commandObj.userId = userCommand.id;
                            commandObj.command = Integer.parseInt(command[3].replaceAll("\\s",""));

                            if (commandObj.id == 0){
                                databaseHelperCommand.insertCommand(commandObj);
                            }
                            else {
                                databaseHelperCommand.updateCommand(commandObj);
                            }

                            databaseHelperCommand.closeDatabase();

                            break;

                        case 9:
                            DatabaseHelper databaseHelperPort = new DatabaseHelper(context);
                            // Port fields are port number, type, enabled, source port and
                            // destination port; the row is looked up by device and port number.
                            String[] port = configLines[i].split("'");
                            if(port.length<5){
                                port = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            Port portObj= databaseHelperPort.getPort(deviceId, Integer.parseInt(port[0].replaceAll("\\s","")));

                            portObj.deviceId = (int)deviceId;
                            portObj.type = Integer.parseInt(port[1].replaceAll("\\s",""));
                            portObj.port = Integer.parseInt(port[0].replaceAll("\\s",""));
                            portObj.enabled = Integer.parseInt(port[2].replaceAll("\\s",""));
                            portObj.sourcePort = Integer.parseInt(port[3].replaceAll("\\s",""));
                            portObj.destinationPort = Integer.parseInt(port[4].replaceAll("\\s",""));

                            if (portObj.id == 0){
                                databaseHelperPort.insertPort(portObj);
                            }
                            else {
                                databaseHelperPort.updatePort(portObj);
                            }

                            databaseHelperPort.closeDatabase();
                            break;

                        case 10:
                            DatabaseHelper databaseHelperRing = new DatabaseHelper(context);

                            // Ring fields are output number, user phone and mode. The ring is
                            // looked up by user id alone; a found row is moved to the given output
                            // and mode, and a new one also gets the user id.
                            String[] ring = configLines[i].split("'");
                            if(ring.length<3){
                                ring = (configLines[i]+configLines[i+1]).split("'");
                                i++;
                            }

                            User userRing = databaseHelperRing.getUserByPhone(deviceId, ring[1]);

                            Ring ringObj = databaseHelperRing.getRing(userRing.id);

                            ringObj.digitalOutputId = databaseHelperRing.getDigitalOutputByNumber(deviceId, Integer.parseInt(ring[0].replaceAll("\\s",""))).id;
                            ringObj.mode = Integer.parseInt(ring[2].replaceAll("\\s",""));

                            if (ringObj.id == 0){
                                ringObj.userId = userRing.id;
                                databaseHelperRing.insertRing(ringObj);
                            }else {
                                databaseHelperRing.updateRing(ringObj);
                            }

                            databaseHelperRing.closeDatabase();

                            break;
                        default:
                            break;
                    }

                }
            }

            // After all records, the highest analog, input and output numbers seen are passed with
            // the device id to the delete-by-number calls; a kind absent from the configuration
            // passes 0.
            DatabaseHelper databaseHelper  = new DatabaseHelper(context);

            databaseHelper.deleteAnalogInputsByNumber(maxAnalogNumber, (int)deviceId);
            databaseHelper.deleteDigitalInputsByNumber(maxInputNumber,(int)deviceId);
            databaseHelper.deleteDigitalOutputsByNumber(maxOutputNumber,(int)deviceId);

            databaseHelper.closeDatabase();

            // Status 7 and the update-UI action mark a stored configuration. body here is the text
            // of this last part only, not the whole message, and onSmsReceived then broadcasts the
            // raw message again.
            status = 7;
            action = "com.selvitra.WEcontrol120.action.update.ui";
            broadcastMessage(body);
        }
    }
//+++++++++++++++++++++++++++++++++Clock time++++++++++++++++++++++++++++++++++++
     private void processClockTime(String wholeBody, String phoneNumber){
         // The piece between the first and second colon, trimmed and padded to two characters, is
         // stored as the config of the device's selected expansion. ": 7" stores "07", a blank
         // piece stores "0", and a text without a colon stores "00".
         String[] clockTimeSplit = wholeBody.split(":");

         String clockTime = "00";

         if (clockTimeSplit.length>1){
             clockTime =clockTimeSplit[1].trim();
             if (clockTime.length()<2){
                 clockTime = "0"+clockTime;
             }
         }

         DatabaseHelper databaseHelper = new DatabaseHelper(context);

         // The expansion is found through the device's selectedExpansionId field.
         Expansion expansion = databaseHelper.getExpansionById(databaseHelper.getDeviceByPhone(this.phoneNumber).selectedExpansionId);

         expansion.config = clockTime;

         databaseHelper.updateExpansionHex(expansion);

         databaseHelper.closeDatabase();

     }

    /**
     * Stores the device signal from the text between the first and second colon, trimmed and
     * parsed as an integer; without a colon the value is 0. "A: 18" stores 18, while a piece such
     * as "18 dBm" throws NumberFormatException, which onSmsReceived catches. lastUpdate is not
     * touched.
     */
    private void processSignal(String wholeBody, String phoneNumber){
        Log.e("parseSignal()",wholeBody);
        String[] signalSplit = wholeBody.split(":");

        String signal = "0";

        if (signalSplit.length>1){
            signal = signalSplit[1].trim();
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Device device = databaseHelper.getDeviceByPhone(this.phoneNumber);
        device.signal = Integer.parseInt(signal);
        databaseHelper.updateDevice(device);

        databaseHelper.closeDatabase();

    }


//+++++++++++++++++++++++++++++++++++++++++++++++Public++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public void onSmsReceived(String message, String senderNum){

        // The split lines are used only to type the first line; the handlers re-split the whole
        // text. Number and index errors are logged and the message is dropped without a broadcast,
        // though database writes made before the error remain. Other exceptions pass to the
        // caller.
        Log.d(logTag,message+"");

        String[] splitByNewLine = message.split("(\\r\\n|\\r|\\n)");

        try {
            dispatchMessage(splitByNewLine, message, senderNum);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.e(logTag, "Malformed message ignored", e);
            return;
        }

        broadcastMessage(message);
    }

    private void dispatchMessage(String[] splitByNewLine, String message, String senderNum){
        // A text made only of line breaks splits to an empty array, so nothing is dispatched, but
        // onSmsReceived still broadcasts it with the current action.
        if (splitByNewLine.length>0){
            switch (parseMessageType(splitByNewLine[0])){
                case -1:
                    // For untyped texts the markers are tried in order and the first match wins;
                    // (?s) lets the dots cross line breaks, so a marker anywhere in a multi-line
                    // text matches. The first two matches only set the action.
                    if(message.matches("(?s)(.*)(ERRORE PARAMETRI COMANDO)(.*)")){
                        action = "com.selvitra.WEcontrol120.action.received.sms.type.error.parameters";
                    }
                    else if(message.matches("(?s)(.*)(PASSWORD ERRATA)(.*)")){
                        action = "com.selvitra.WEcontrol120.action.received.sms.type.wrong.password";
                    } else if(message.matches("(?s)(.*)(XP100 CFG)(.*)")){
                        action = "com.selvitra.WEcontrol120.action.received.sms.type.xp100getcfg";
                        processClockTime(message, senderNum);
                    }
                    else if(message.matches("(?s)(.*)(GSM)(.*)")){
                        action = "com.selvitra.WEcontrol120.action.received.sms.type.signal";
                        processSignal(message, senderNum);
                        // The signal action is replaced before returning, so the broadcast goes
                        // out with the update-UI action.
                        action = "com.selvitra.WEcontrol120.action.update.ui";
                    }else{
                        // Unmatched text becomes a notification and keeps the action left from
                        // earlier messages.
                        showNotification(message);
                    }
                    break;
                case 1:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.settings";
                    processSettings(message,senderNum);
                    break;
                case 2:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.users";
                    processUsers(message,senderNum);
                    break;
                case 3:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.io";
                    processIO(message,senderNum);
                    break;
                case 4:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.expansions";
                    processExpansions(message,senderNum);
                    break;
                case 5:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.alarms";
                    processAlarms(message,senderNum);
                    break;
                // Type 6 only sets the action; nothing is stored.
                case 6:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.ports";
                    break;
                // Type 0 is the configuration header that parseMessageType returns for untyped
                // part/key headers.
                case 0:
                    action = "com.selvitra.WEcontrol120.action.received.sms.type.dev.conf";
                    processConfig(message, senderNum);
                    break;
                // Types above 6 leave the action unchanged and store nothing, though the text is
                // still broadcast.
                default:
                    break;
            }
        }
    }
}
