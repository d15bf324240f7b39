/*
 * Holds one discovered device's name, address and bond flag; toString joins the name with a bonded
 * or not-bonded label and is the row text in the device list.
 */
package lt.telvodor.com.bluetoohinfoshow;

public class BluetoothSearchDevice {
    public String name;
    public String address;
    public boolean bonded;

    public BluetoothSearchDevice(String name, String address, boolean bonded) {
        this.name = name;
        this.address = address;
        this.bonded = bonded;
    }

    /**
     * bonded stays false until setBonded is called.
     */
    public BluetoothSearchDevice(String name, String address) {
        this.address = address;
        this.name = name;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }

    @Override
    public String toString() {
        String bondText = bonded ? "    已绑定" : "    未绑定";
        return name + bondText;
    }
}
