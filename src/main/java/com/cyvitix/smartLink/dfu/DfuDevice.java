/*
 * Derives the neighbouring Bluetooth addresses of a device, its address plus or minus one read as
 * a 12-digit hex number, and uses them to look up done flags. The constructor stores the address
 * and name and precomputes the plus-one form as bootAddress.
 */
package com.cyvitix.smartLink.dfu;

import java.util.HashMap;

public class DfuDevice {
    private String macAddress;
    private String deviceName;
    private String bootAddress;

    public DfuDevice(){

    }

    public DfuDevice(String macAddress, String deviceName){
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.bootAddress = calculateBootAddress(macAddress);
    }

    /**
     * For example, "AA:BB:CC:DD:EE:FF" becomes AABBCCDDEF00 and then "AA:BB:CC:DD:EF:00"; an all-F
     * address yields thirteen digits, and its last group then holds three.
     */
    public static String calculateBootAddress(String macAddress){
        Long mac = Long.parseLong(macAddress.replace(":", ""), 16) + 1;

        StringBuilder macAddressString = new StringBuilder();
            int index = 0;
            // twelve digits, leading zeros kept
            for (char addressByte : String.format("%012X", mac).toCharArray()){
            macAddressString.append(addressByte);

            // Colons follow indices 1, 3, 5, 7 and 9, giving five colons between six two-digit
            // groups.
            if (index > 0 && index < 10 && index % 2 == 1){
                macAddressString.append(":");
            }
            index++;
        }
        return macAddressString.toString();
    }

    /**
     * True if the address itself, the address minus one or the address plus one maps to true;
     * missing keys count as not done.
     */
    public static boolean checkFlagInMap (HashMap<String, Boolean> mapToCheck, String macAddress){
        String bootAddress = calculateBootAddress(macAddress);
        String originalAddress = calculateOriginalAddress(macAddress);
        if (mapToCheck.containsKey(macAddress) && mapToCheck.get(macAddress)){
            return true;
        }
        if (mapToCheck.containsKey(originalAddress) && mapToCheck.get(originalAddress)){
            return true;
        }
        return mapToCheck.containsKey(bootAddress) && mapToCheck.get(bootAddress);
    }

    /**
     * Like calculateBootAddress but subtracting one, so the borrow can cross groups:
     * "AA:BB:CC:DD:EF:00" gives "AA:BB:CC:DD:EE:FF".
     */
    public static String calculateOriginalAddress(String macAddress){
        Long mac = Long.parseLong(macAddress.replace(":", ""), 16) - 1;

        StringBuilder macAddressString = new StringBuilder();
        int index = 0;
        for (char addressByte : String.format("%012X", mac).toCharArray()){
            macAddressString.append(addressByte);

            if (index > 0 && index < 10 && index % 2 == 1){
                macAddressString.append(":");
            }
            index++;
        }
        return macAddressString.toString();

    }


}
