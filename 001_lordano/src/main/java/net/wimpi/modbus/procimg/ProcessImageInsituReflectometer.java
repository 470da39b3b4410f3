package net.wimpi.modbus.procimg;

import java.util.HashMap;
import java.util.Map;

import net.wimpi.modbus.util.ModbusUtil;

/**
 * Process image of an in-situ reflectometer on jamod's SimpleProcessImage. The program and the
 * PLC exchange values under register numbers of the program: "read registers" are what the PLC
 * reads (Modbus input registers, function 4), "write registers" what it writes (holding
 * registers, functions 3, 6 and 16). Each number stands for a range of 16-bit registers; a
 * subclass lays them out. Strings are ASCII, two characters a register, the first in the high
 * byte, padded with zeros; an Integer takes two registers, high word first.
 */
public abstract class ProcessImageInsituReflectometer extends SimpleProcessImage {

    /** read register of the system status */
    public static final int STATUS_REGISTER = 11;

    private Map readLayout = new HashMap();
    private Map writeLayout = new HashMap();

    protected ProcessImageInsituReflectometer(int inputRegisters, int holdingRegisters) {
        for (int i = 0; i < inputRegisters; i++)
            addInputRegister(new SimpleInputRegister(0));
        for (int i = 0; i < holdingRegisters; i++)
            addRegister(new SimpleRegister(0));
    }

    /** Read register number takes the input registers address to address + words - 1. */
    protected void defineRead(int number, int address, int words) {
        readLayout.put(new Integer(number), new int[] {address, words});
    }

    /** Write register number takes the holding registers from address, read back as type. */
    protected void defineWrite(int number, int address, int words, Class type) {
        writeLayout.put(new Integer(number), new Object[] {new int[] {address, words}, type});
    }

    /**
     * Puts a value into read register number: a String, Byte, Short, Integer, Boolean or the
     * bytes themselves (e.g. from getScientificBytes). Values longer than the range are cut.
     */
    public synchronized void addReadRegisters(int number, Object value) {
        int[] range = (int[])readLayout.get(new Integer(number));
        if (range == null)
            throw new IllegalArgumentException("No read register " + number);
        byte[] bytes = new byte[range[1] * 2];
        byte[] v = toBytes(value);
        // single-register numbers are right-aligned, everything else starts at the first register
        int start = v.length == 2 && !(value instanceof String) && !(value instanceof byte[])
                ? bytes.length - 2 : 0;
        System.arraycopy(v, 0, bytes, start, Math.min(v.length, bytes.length - start));
        for (int i = 0; i < range[1]; i++)
            setInputRegister(range[0] + i, new SimpleInputRegister(bytes[2 * i], bytes[2 * i + 1]));
    }

    /** The value the PLC wrote into write register number, as the type of its layout. */
    public synchronized Object getWriteRegisters(int number) {
        Object[] def = (Object[])writeLayout.get(new Integer(number));
        if (def == null)
            throw new IllegalArgumentException("No write register " + number);
        int[] range = (int[])def[0];
        byte[] bytes = new byte[range[1] * 2];
        for (int i = 0; i < range[1]; i++)
            System.arraycopy(getRegister(range[0] + i).toBytes(), 0, bytes, 2 * i, 2);
        Class type = (Class)def[1];
        if (type == String.class) {
            int len = 0;
            while (len < bytes.length && bytes[len] != 0)
                len++;
            return new String(bytes, 0, len).trim();
        }
        if (type == Integer.class)
            return new Integer(ModbusUtil.registersToInt(bytes));
        if (type == Short.class)
            return new Short(ModbusUtil.registerToShort(bytes));
        if (type == Boolean.class)
            return Boolean.valueOf(ModbusUtil.registerToShort(bytes) != 0);
        throw new IllegalArgumentException("Unknown type of write register " + number);
    }

    public void setStatus(byte status) {
        addReadRegisters(STATUS_REGISTER, new Byte(status));
    }

    private static byte[] toBytes(Object value) {
        if (value instanceof byte[])
            return (byte[])value;
        if (value instanceof String)
            return ((String)value).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (value instanceof Byte)
            return ModbusUtil.unsignedShortToRegister(((Byte)value).byteValue() & 0xFF);
        if (value instanceof Short)
            return ModbusUtil.shortToRegister(((Short)value).shortValue());
        if (value instanceof Integer)
            return ModbusUtil.intToRegisters(((Integer)value).intValue());
        if (value instanceof Boolean)
            return ModbusUtil.shortToRegister((short)(((Boolean)value).booleanValue() ? 1 : 0));
        throw new IllegalArgumentException("Cannot put " + value + " into registers");
    }

    /**
     * A number for PLCs without floating point, in two registers: a signed mantissa of four
     * digits and a signed exponent of ten, value = mantissa * 10^exponent (0.012345 gives 1235
     * and -5). Zero gives 0 and 0; NaN and infinity give mantissa 0 and exponent 32767.
     */
    public static byte[] getScientificBytes(double value) {
        int mantissa = 0;
        int exponent = 0;
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            exponent = Short.MAX_VALUE;
        } else if (value != 0) {
            exponent = (int)Math.floor(Math.log10(Math.abs(value))) - 3;
            long m = Math.round(value / Math.pow(10, exponent));
            // rounding may give five digits (9999.6 -> 10000), and log10 may be off by one
            while (Math.abs(m) >= 10000) {
                exponent++;
                m = Math.round(value / Math.pow(10, exponent));
            }
            while (Math.abs(m) < 1000) {
                exponent--;
                m = Math.round(value / Math.pow(10, exponent));
            }
            mantissa = (int)m;
        }
        byte[] bytes = new byte[4];
        System.arraycopy(ModbusUtil.shortToRegister((short)mantissa), 0, bytes, 0, 2);
        System.arraycopy(ModbusUtil.shortToRegister((short)exponent), 0, bytes, 2, 2);
        return bytes;
    }
}
