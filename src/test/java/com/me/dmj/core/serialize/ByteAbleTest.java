/*
 * Round-trips ByteAble objects through their byte form and checks what the serializer must keep,
 * refuse or drop. Fixture classes mark fields with @ByteSerial ids. sample() fills All with edge
 * values, byteObj().getBytes() writes it, and ByteAble.deByteObj reads it back from an array or a
 * stream. Enums and subclasses write a byte from getStrictnessConfig, and a static get(byte) on
 * the enum or getImpl(byte) on the base class maps such a byte back. Further tests use null,
 * truncated and slowly delivered input, one-byte values out of range, badly defined classes and
 * the JSON form.
 */
package com.me.dmj.core.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ByteAbleTest {

    /**
     * Smallest nested ByteAble, used as a single field, as list elements and in the JSON array
     * test, with name as its only serialized field.
     */
    public static final class Inner implements ByteAble {
        @ByteSerial(id = 1)
        String name;

        Inner() {
        }

        Inner(String name) {
            this.name = name;
        }
    }

    /**
     * Enum whose byte is its ordinal; get(byte) indexes values() with it, so GREEN writes 1 and
     * values()[1] gives GREEN back, as enumComesBackAsItself expects.
     */
    public enum Color implements ByteAble {
        RED, GREEN;

        @Override
        public byte getStrictnessConfig(Class<? extends ByteAble> baseClass) {
            return (byte) ordinal();
        }

        public static Color get(byte b) {
            return values()[b];
        }
    }

    /**
     * Holds one field of each kind under test, with ids 1 to 21 each used once; the four fields
     * sample() leaves null check that null reads back as null.
     */
    public static final class All implements ByteAble {
        @ByteSerial(id = 1)
        int i;
        @ByteSerial(id = 2)
        long l;
        @ByteSerial(id = 3)
        byte b;
        @ByteSerial(id = 4)
        String s;
        @ByteSerial(id = 5)
        boolean z;
        @ByteSerial(id = 6)
        Boolean zTrue;
        @ByteSerial(id = 7)
        Boolean zNull;
        @ByteSerial(id = 8)
        Integer iw;
        @ByteSerial(id = 9)
        Long lw;
        @ByteSerial(id = 10)
        Long lwNull;
        @ByteSerial(id = 11)
        Inner inner;
        @ByteSerial(id = 12)
        Inner innerNull;
        @ByteSerial(id = 13)
        List<Inner> inners;
        @ByteSerial(id = 14)
        Class<? extends ByteAble> clazz;
        /**
         * oneByteInt keeps an int in one signed byte: sample()'s -128 is read back, while 128 is
         * refused with IOException.
         */
        @ByteSerial(id = 15, oneByteInt = true)
        int small;
        /**
         * With unsigned as well, the byte counts 0 to 255: 255 is read back and -1 is refused.
         */
        @ByteSerial(id = 16, oneByteInt = true, unsigned = true)
        int unsignedSmall;
        /**
         * On a String, oneByteInt limits the length: 127 characters are read back and 256 are
         * refused.
         */
        @ByteSerial(id = 17, oneByteInt = true)
        String shortStr;
        @ByteSerial(id = 18)
        Color color;
        /**
         * oneByteInt applies to a list as well; here one element is written and read.
         */
        @ByteSerial(id = 19, oneByteInt = true)
        List<Inner> oneByteInners;
        @ByteSerial(id = 20)
        Class<? extends ByteAble> clazzNull;
        /**
         * A Class that is not a ByteAble type; sample() sets String.class, yet the round trip
         * expects null.
         */
        @ByteSerial(id = 21)
        Class<?> notByteAble;
    }

    /**
     * Base of a small hierarchy: getImpl maps byte 1 to Circle and any other byte to Square, which
     * matches the 1 and 2 that their getStrictnessConfig returns.
     */
    public static class Shape implements ByteAble {
        @ByteSerial(id = 1)
        int size;

        public static Class<? extends Shape> getImpl(byte b) {
            return b == 1 ? Circle.class : Square.class;
        }
    }

    public static final class Circle extends Shape {
        /**
         * Uses id 1 like Shape.size. The subtype test expects both fields to be read back, whereas
         * two id-1 fields in one class, as in RepeatedId, are refused.
         */
        @ByteSerial(id = 1)
        String label;

        @Override
        public byte getStrictnessConfig(Class<? extends ByteAble> baseClass) {
            return 1;
        }
    }

    public static final class Square extends Shape {
        @Override
        public byte getStrictnessConfig(Class<? extends ByteAble> baseClass) {
            return 2;
        }
    }

    /**
     * These fields are typed Shape but hold Circle and Square objects, so the stored byte must
     * bring back each concrete class.
     */
    public static final class Drawing implements ByteAble {
        @ByteSerial(id = 1)
        Shape main;
        @ByteSerial(id = 2)
        List<Shape> shapes;
    }

    /**
     * Not final, unlike most fixtures, to show that such a class still round-trips when read as
     * itself.
     */
    public static class Plain implements ByteAble {
        @ByteSerial(id = 1)
        int v;
    }

    /**
     * Two fields sharing id 1 make byteObj fail with "poorly defined class".
     */
    public static final class RepeatedId implements ByteAble {
        @ByteSerial(id = 1)
        int a;
        @ByteSerial(id = 1)
        int b;
    }

    /**
     * Id 0 is refused with the same message.
     */
    public static final class ZeroId implements ByteAble {
        @ByteSerial(id = 0)
        int a;
    }

    public static final class WithArray implements ByteAble {
        @ByteSerial(id = 1)
        int[] values = {1, 2};
    }

    /**
     * Fills every field of All except zNull, lwNull, innerNull and clazzNull. The values sit at
     * range edges, such as Long.MAX_VALUE, -128, 255 and a 127-character string, and include text
     * beyond ASCII.
     */
    private static All sample() {
        All all = new All();
        all.i = -70000;
        all.l = Long.MAX_VALUE;
        all.b = -5;
        all.s = "grüße, 世界";
        all.z = true;
        all.zTrue = true;
        all.iw = 42;
        all.lw = -9L;
        all.inner = new Inner("in");
        // A null element between two real ones; see the size check below.
        all.inners = Arrays.asList(new Inner("a"), null, new Inner("b"));
        all.clazz = Inner.class;
        all.small = -128;
        all.unsignedSmall = 255;
        all.shortStr = "x".repeat(127);
        all.color = Color.RED;
        all.oneByteInners = Arrays.asList(new Inner("c"));
        all.notByteAble = String.class;
        return all;
    }

    @Test
    void everyFieldKindRoundTrips() throws Exception {
        // Reads back from a byte array; the next test reads the same bytes from a stream.
        All read = ByteAble.deByteObj(sample().byteObj().getBytes(), All.class);

        assertEquals(-70000, read.i);
        assertEquals(Long.MAX_VALUE, read.l);
        assertEquals(-5, read.b);
        assertEquals("grüße, 世界", read.s);
        assertTrue(read.z);
        assertEquals(Boolean.TRUE, read.zTrue);
        assertNull(read.zNull);
        assertEquals(42, read.iw);
        assertEquals(-9L, read.lw);
        assertNull(read.lwNull);
        assertEquals("in", read.inner.name);
        assertNull(read.innerNull);
        // the null element takes its byte but is left out of the list read back
        assertEquals(2, read.inners.size());
        // Index 1 is "b", not null, because the list shrinks to its two real elements.
        assertEquals("b", read.inners.get(1).name);
        assertSame(Inner.class, read.clazz);
        assertEquals(-128, read.small);
        assertEquals(255, read.unsignedSmall);
        assertEquals("x".repeat(127), read.shortStr);
        assertSame(Color.RED, read.color);
        assertEquals("c", read.oneByteInners.get(0).name);
        assertNull(read.clazzNull);
        assertNull(read.notByteAble);
    }

    @Test
    void streamGivingFewerBytesPerReadIsReadWhole() throws Exception {
        byte[] bytes = sample().byteObj().getBytes();
        // Hands out at most 3 bytes per read call, so deByteObj must keep reading until each value
        // is complete. The non-ASCII string shows that nothing was lost.
        FilterInputStream trickle = new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertEquals("grüße, 世界", ByteAble.deByteObj(trickle, All.class).s);
    }

    @Test
    void enumComesBackAsItself() throws Exception {
        // Each constant is written through its own byteObj and read as Color; assertSame requires
        // the very constant.
        assertSame(Color.RED, ByteAble.deByteObj(Color.RED.byteObj().getBytes(), Color.class));
        assertSame(Color.GREEN, ByteAble.deByteObj(Color.GREEN.byteObj().getBytes(), Color.class));
    }

    @Test
    void nonFinalClassRoundTripsAtTopLevel() throws Exception {
        Plain plain = new Plain();
        plain.v = 7;
        assertEquals(7, ByteAble.deByteObj(plain.byteObj().getBytes(), Plain.class).v);
    }

    @Test
    void subtypesAreChosenByGetImpl() throws Exception {
        Circle circle = new Circle();
        circle.size = 3;
        circle.label = "c";
        Square square = new Square();
        square.size = 4;

        // byteObj(Shape.class) writes the Circle against its base class. Reading it as Shape then
        // picks Circle and keeps both its own label and the inherited size.
        Shape top = ByteAble.deByteObj(circle.byteObj(Shape.class).getBytes(), Shape.class);
        assertEquals(Circle.class, top.getClass());
        assertEquals("c", ((Circle) top).label);
        assertEquals(3, top.size);

        Drawing drawing = new Drawing();
        drawing.main = square;
        // Circle appears twice; each list element keeps its own class, and so does the single main
        // field.
        drawing.shapes = Arrays.asList(circle, square, circle);
        Drawing read = ByteAble.deByteObj(drawing.byteObj().getBytes(), Drawing.class);
        assertEquals(Square.class, read.main.getClass());
        assertEquals(4, read.main.size);
        assertEquals(Arrays.asList(Circle.class, Square.class, Circle.class),
                read.shapes.stream().map(Object::getClass).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void nullObjectReadsAsNull() throws Exception {
        // A lone byte -1 is read as a null object rather than as an instance with default fields.
        assertNull(ByteAble.deByteObj(new byte[]{-1}, Plain.class));
    }

    @Test
    void oneByteValuesOutOfRangeAreRefused() {
        All signed = sample();
        signed.small = 128;
        assertThrows(IOException.class, signed::byteObj);

        All unsigned = sample();
        unsigned.unsignedSmall = -1;
        assertThrows(IOException.class, unsigned::byteObj);

        All longStr = sample();
        longStr.shortStr = "x".repeat(256);
        assertThrows(IOException.class, longStr::byteObj);
    }

    @Test
    void truncatedStreamIsRefused() throws Exception {
        byte[] bytes = sample().byteObj().getBytes();
        // Cutting off the last three bytes must raise IOException rather than give a partly filled
        // object.
        assertThrows(IOException.class, () -> ByteAble.deByteObj(Arrays.copyOf(bytes, bytes.length - 3), All.class));
    }

    @Test
    void poorlyDefinedClassesAreRefused() {
        assertEquals("poorly defined class", assertThrows(IOException.class, new RepeatedId()::byteObj).getMessage());
        assertEquals("poorly defined class", assertThrows(IOException.class, new ZeroId()::byteObj).getMessage());
        // an array field has no writer, so it is not silently left out
        assertThrows(IOException.class, new WithArray()::byteObj);
    }

    @Test
    void jsonFormNamesEachField() throws Exception {
        All all = sample();
        JSONObject json = all.toJson();
        assertEquals(-70000, json.getInt("i"));
        assertEquals("grüße, 世界", json.getString("s"));
        assertTrue(json.getBoolean("zTrue"));

        // JsonType.toJsonAr gives one JSON object per element, keyed by field name.
        JSONArray array = JsonType.toJsonAr(Arrays.asList(new Inner("a"), new Inner("b")));
        assertEquals("b", array.getJSONObject(1).getString("name"));
        // Writing the same object twice must give equal bytes.
        assertArrayEquals(all.byteObj().getBytes(), all.byteObj().getBytes());
    }
}
