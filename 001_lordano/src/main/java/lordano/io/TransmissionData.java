package lordano.io;

/**
 * One transmission received by the data server: the name of the data, the command string sent
 * with it and the raw measurement data, read later like a measurement file.
 */
public class TransmissionData {
    private String name;
    private String command;
    private byte[] data;

    public TransmissionData(String name, String command, byte[] data) {
        this.name = name;
        this.command = command;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }
}
