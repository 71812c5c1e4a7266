/*
 * Frames outgoing payloads for TCP and reassembles incoming frames one byte at a time. The static
 * toSendBuf and toSendIoBuffer methods write 0xFA 0x01, a four-byte length, the payload, a
 * two-byte CRC16 with the high byte first, and then 0xFA 0x02. They insert a 0x00 after every 0xFA
 * inside the length, payload and CRC. The parse overloads feed each received byte to parseRevByte,
 * a state machine whose fields persist between calls, so a frame may arrive split across buffers
 * and one instance must serve one byte stream. Parsing stops at the first complete frame or error,
 * and later bytes stay in the buffer for the next call.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC16;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.glassfish.grizzly.Buffer;

/**
 * 用于实现TCP 传输的消息粘合、分割和校验。 消息结构： HEAD HEAD_FLAG DATALENGTH DATA CRC TAIL TAIL_FLAG
 * <ul>
 * <li>HEAD 1字节 值：0xFA</li>
 * <li>HEAD_FLAG 1字节 值：0X01</li>
 * <li>DATALENGTH 4字节</li>
 * <li>CRC 2字节 传输数据的校验</li>
 * <li>TAIL 1字节 值：0xFA</li>
 * <li>TAIL_FLAG 1字节 值：0X02</li>
 * </ul>
 */
public class TcpFrameProtocolHandler {

        /**
         * Written after every 0xFA inside the length, payload or CRC. A literal 0xFA there
         * therefore always appears as 0xFA 0x00 and cannot be read as a marker followed by a flag
         * byte.
         */
        private static final byte ESCAPE = 0x0; // 转义字节值

        private static final byte HEAD_TAIL = (byte) 0xfa; // 包头和包尾的字节值

        private static final byte HEAD_FLAG = 0x01;
        
        private static final byte TAIL_FLAG = 0x02;

        /**
         * Parser states, visited in this order for each frame. Every error leaves the parser in
         * WAIT_HEAD, either through clear() or because it was already there.
         */
        private static final int WAIT_HEAD = 0; // 准备接收包头

        private static final int WAIT_HEAD_FLAG = 1; // 准备接收包头的下一轮询字节

        private static final int WAIT_DATALEN = 2; // 准备接收数据包长度

        private static final int WAIT_DATA = 3; // 准备接受数据

        private static final int WAIT_CRC = 4;

        private static final int WAIT_TAIL = 5;
        
        private static final int WAIT_TAIL_FLAG = 6;
        // 最大的数据长度，10M，超过该长度直接判定为错包
        private static final int MAXLEN = 10 * 1024 * 1024;

        /**
         * volatile makes the current state visible across threads; the other fields rely on the
         * synchronized parse methods.
         */
        private volatile int state = WAIT_HEAD;

        // 数据包长度，4字节
        private byte[] dataLenBytes = new byte[4];

        // 准备接收数据包字节数据数组索引，从0开始
        private int dataLenIndex = 0;

        // 数据包数据
        private byte[] data;

        // 准备接收数据包数据数组索引，从0开始
        private int dataIndex = 0;

        // 数据包 CRC 2个字节
        private byte[] crc = new byte[2];

        /**
         * Index of the next CRC byte. crc[0] holds the high byte and crc[1] the low byte, the
         * order toSendBuf writes them.
         */
        private int crcIndex = 0;

        // 是否等待转义符，需要对包头和包尾的字节值 做转义，否则有可能导致tcp粘连包难以处理的问题
        private boolean waitEscape = false;


        /**
         * 重置数据接收
         * 
         */
        private void clear() {
                // Only the indices, the escape flag and the payload reference are reset.
                // dataLenBytes and crc keep old bytes, but their indices restart at 0, so they are
                // fully overwritten before being read again.
                this.waitEscape = false;
                this.dataLenIndex = 0;
                this.dataIndex = 0;
                this.crcIndex = 0;
                this.data = null;
                this.state = WAIT_HEAD;
        }
        
        /**
         * Consumes bytes from a MINA buffer until a frame completes or fails. The result is
         * returned at once, so bytes after that frame stay unread and the caller must call again
         * while buf has bytes remaining.
         */
        public synchronized ParseDataResult parse(IoBuffer buf) {
                while (buf.hasRemaining()) {
                        byte b = buf.get();
                        ParseDataResult result = parseRevByte(b);
                        if (result != null) {
                                return result;
                        }
                }
                // Code 0 is reached only when buf is exhausted with no complete frame and no
                // error; partial progress stays in the fields for the next call.
                return new ParseDataResult(0, null);
        }


        /**
         * Same loop for an NIO ByteBuffer; get() advances its position, so the caller's buffer
         * shows how far parsing went.
         */
        public synchronized ParseDataResult parse(ByteBuffer buf) {
                while (buf.hasRemaining()) {
                        byte b = buf.get();
                        ParseDataResult result = parseRevByte(b);
                        if (result != null) {
                                return result;
                        }
                }
                return new ParseDataResult(0, null);
        }

        /**
         * Same loop for a Grizzly buffer.
         */
        public synchronized ParseDataResult parse(Buffer buf) {
                while (buf.hasRemaining()) {
                        byte b = buf.get();
                        ParseDataResult result = parseRevByte(b);
                        if (result != null) {
                                return result;
                        }
                }
                return new ParseDataResult(0, null);
        }
        
        // 结果码：0 数据未完整，1 成功，2 错误；返回 null 表示继续接收
        private ParseDataResult parseRevByte(byte b) {
                // Between frames any byte other than 0xFA is an error. The state stays WAIT_HEAD,
                // so the next call tests the following byte as a head again.
                if (state == WAIT_HEAD) {
                        if (b == HEAD_TAIL) {
                                state = WAIT_HEAD_FLAG;
                        } else {
                                return new ParseDataResult(2,
                                                "parse error! not HEAD byte: " + b);
                        }
                } else if (state == WAIT_HEAD_FLAG) {
                        // 0xFA followed by 0x01 starts a frame; the escape flag and length index
                        // are reset before the length bytes are collected.
                        if (b == HEAD_FLAG) {
                                this.waitEscape = false;
                                this.dataLenIndex = 0;
                                state = WAIT_DATALEN;
                        } else {
                                clear();
                                return new ParseDataResult(2,
                                                "parse error! not HEAD_FLAG byte: " + b);
                        }
                } else if (state == WAIT_DATALEN) {
                        // The byte after a stored 0xFA must be the 0x00 escape; it is dropped and
                        // not stored.
                        if (waitEscape) {
                                if (b == ESCAPE) {
                                        this.waitEscape = false;
                                } else {
                                        clear();
                                        return new ParseDataResult(
                                                        2,
                                                        "parse error! not a escape " + b);
                                }
                        } else {
                                // The 0xFA is stored as a real length byte, and the flag makes the
                                // next byte be checked as its escape.
                                if (b == HEAD_TAIL) {
                                        this.waitEscape = true;
                                }
                                dataLenBytes[dataLenIndex++] = b;
                        }
                        // The length is decoded only when all four bytes are stored and no escape
                        // is pending. Example: a length whose last byte is 0xFA arrives as four
                        // bytes then 0x00; after the fourth byte dataLenIndex is 4 but waitEscape
                        // is true, so the state changes only when the 0x00 arrives.
                        if (!this.waitEscape && dataLenIndex == dataLenBytes.length) {
                                // BytesTool.bytesToInt must read the byte order that
                                // BytesTool.intToBytes writes in toSendBuf.
                                int len = BytesTool.bytesToInt(dataLenBytes, 0);
                                // Rejecting lengths above 10485760 before allocating keeps a
                                // corrupt length from requesting a huge array. Zero and negative
                                // lengths are errors too, so a frame with an empty payload is
                                // never accepted.
                                if (len > MAXLEN) {
                                        clear();

                                        return new ParseDataResult(2,
                                                        "parse error! data length to long! " + len);
                                } else if (len <= 0) {
                                        clear();
                                        return new ParseDataResult(2,
                                                        "parse error! data length invalid! " + len);
                                }
                                this.dataIndex = 0;
                                // Sized to the unescaped payload length, since escape bytes are
                                // never stored.
                                this.data = new byte[len];
                                this.state = WAIT_DATA;
                        }
                } else if (state == WAIT_DATA) {
                        // Payload bytes follow the same escape rule as the length bytes.
                        if (waitEscape) {
                                if (b == ESCAPE) {
                                        this.waitEscape = false;
                                } else {
                                        clear();
                                        return new ParseDataResult(
                                                        2,
                                                        "parse error! not a escape " + b);
                                }
                        } else {
                                if (b == HEAD_TAIL) {
                                        this.waitEscape = true;
                                }
                                this.data[dataIndex++] = b;
                        }
                        // As with the length, the move to WAIT_CRC waits for a pending escape, so
                        // the 0x00 after a final payload 0xFA is consumed here.
                        if (!waitEscape && this.dataIndex == this.data.length) {
                                crcIndex = 0;
                                state = WAIT_CRC;
                        }
                } else if (state == WAIT_CRC) {
                        // CRC bytes follow the same escape rule.
                        if (waitEscape) {
                                if (b == ESCAPE) {
                                        this.waitEscape = false;
                                } else {
                                        clear();
                                        return new ParseDataResult(
                                                        2,
                                                        "parse error! not a escape " + b);
                                }
                        } else {
                                if (b == HEAD_TAIL) {
                                        this.waitEscape = true;
                                }
                                this.crc[crcIndex++] = b;
                        }
                        if (!this.waitEscape && this.crcIndex == this.crc.length) {

                                // The checksum covers the unescaped payload, the same bytes
                                // toSendBuf passes to CRC16.calculate before escaping.
                                int checkcrc = CRC16.calculate(this.data, 0, this.data.length);
                                // Rebuilds the 16-bit value with crc[0] as the high byte; for
                                // example, bytes 0x12 0x34 give 0x1234. Masking with 0xff stops
                                // negative bytes such as 0xFA from sign-extending.
                                int crcValue = ((crc[0] & 0xff) << 8) | (crc[1] & 0xff);
                                if (checkcrc != crcValue) {
                                		clear();
                                        return new ParseDataResult(2,
                                                        "parse error! crc check error! ");
                                }
                                
                                state = WAIT_TAIL;
                        }

                } else if (state == WAIT_TAIL) {
                        // The tail marker is never escaped, so the byte is compared with 0xFA
                        // directly.
                        if (b != HEAD_TAIL) {
                        	clear();
                            return new ParseDataResult(2,
                                            "parse error! not TAIL byte: " + b);
                        }
                        state = WAIT_TAIL_FLAG;
                }  else if (state == WAIT_TAIL_FLAG) {
                        if (b != TAIL_FLAG) {
                        	clear();
                            return new ParseDataResult(2,
                                            "parse error! not TAIL_FLAG byte: " + b);
                        }
                        // The result is built before clear() because clear() drops the data
                        // reference. The returned array is not reused, since the next frame
                        // allocates a new one.
                        ParseDataResult result = new ParseDataResult(1,
                                        this.data);
                        clear();
                        return result;
                }                
                // null tells the parse loop that the byte was accepted and more bytes are needed.
                return null;
        }


       
        /**
         * 对发送数据进行包装处理，添加crc 和包身包尾
         * 
         * @param buf
         * @return 封装后的帧数据
         */
        public ByteBuffer handleWrite(ByteBuffer buf) {
                // Instance wrapper around the static encoder; it does not touch the parser state.
                return toSendBuf(buf);
        }

        /**
         * 消息的格式封装
         * 
         * @param buf
         * @return 封装后的帧数据
         */
        public static ByteBuffer toSendBuf(ByteBuffer buf) {

                // 判断处理入参buf的数据位置
                int offset = 0;
                int length = 0;
                byte[] array;
                // A buffer with an accessible array is read in place at position plus arrayOffset,
                // leaving its position unchanged. Any other buffer is copied out with get(), which
                // advances its position to the limit.
                if (buf.hasArray()) {
                        offset = buf.position() + buf.arrayOffset();
                        length = buf.remaining();
                        array = buf.array();
                } else {
                        length = buf.remaining();
                        array = new byte[length];
                        buf.get(array);
                }
                return toSendBuf(array, offset, length);
        }

        /**
         * 对至数据进行包装处理，添加交验和包头包尾
         * 
         * @param data
         * @param offset
         * @param length
         * @return 字节中包含帧头，数据包，校验，帧尾总长度字节
         */
        public static ByteBuffer toSendBuf(byte[] data, int offset, int length) {
                // A first pass counts every 0xFA in the payload, CRC and length, so the output
                // buffer can be allocated at its exact size.
                int escapeLen = 0;
                int end = offset + length;
                for (int i = offset; i < end; i++) {
                        if (data[i] == HEAD_TAIL) {
                                escapeLen++;
                        }
                }
                // crc 校验处理
                int crcValue = CRC16.calculate(data, offset, length);
                // Stored high byte first, the order in which the parser reassembles the value.
                byte[] crcBytes = new byte[2];
                crcBytes[0] = (byte) (crcValue >> 8);
                crcBytes[1] = (byte) (crcValue);

                for (int i = 0; i < crcBytes.length; i++) {
                        if (crcBytes[i] == HEAD_TAIL) {
                                escapeLen++;
                        }
                }

                // Encodes the raw payload length without escape bytes, which matches the array
                // size the parser allocates.
                byte[] dataLenBytes = BytesTool.intToBytes(length);
                for (int i = 0; i < dataLenBytes.length; i++) {
                        if (dataLenBytes[i] == HEAD_TAIL) {
                                escapeLen++;
                        }
                }

                // Size is the length bytes, CRC bytes, payload and escapes, plus 4 for the head
                // and tail pairs. Example: a 3-byte payload with one 0xFA and no 0xFA in a
                // four-byte length or the CRC gives 4 + 2 + 3 + 1 + 4 = 14 bytes.
                ByteBuffer buf = ByteBuffer.allocate(dataLenBytes.length + crcBytes.length + length
                                + escapeLen + 4);

                // The head and tail pairs are written unescaped; only the bytes between them are
                // escaped.
                buf.put(HEAD_TAIL);
                buf.put(HEAD_FLAG);
                // 添加数据包长度
                for (int i = 0; i < dataLenBytes.length; i++) {
                        buf.put(dataLenBytes[i]);
                        // 转义处理
                        if (dataLenBytes[i] == HEAD_TAIL) {
                                buf.put(ESCAPE);
                        }
                }
                // 添加数据
                for (int i = offset; i < end; i++) {
                        buf.put(data[i]);
                        // 转义处理
                        if (data[i] == HEAD_TAIL) {
                                buf.put(ESCAPE);
                        }
                }

                // 添加crc 校验数据
                for (int i = 0; i < crcBytes.length; i++) {
                        buf.put(crcBytes[i]);
                        // 转义处理
                        if (crcBytes[i] == HEAD_TAIL) {
                                buf.put(ESCAPE);
                        }
                }
                buf.put(HEAD_TAIL);
                buf.put(TAIL_FLAG);

                // flip() sets the limit to the bytes written and the position to 0, so the
                // returned buffer is ready to be read or sent.
                buf.flip();

                return buf;
        }
        
        /**
         * Same as handleWrite, but produces a MINA IoBuffer.
         */
        public IoBuffer handleWriteToIoBuffer(ByteBuffer buf) {
        	return toSendIoBuffer(buf);
        }
        
        /**
         * Same in-place or copying extraction as toSendBuf(ByteBuffer).
         */
        public static IoBuffer toSendIoBuffer(ByteBuffer buf) {

            // 判断处理入参buf的数据位置
            int offset = 0;
            int length = 0;
            byte[] array;
            if (buf.hasArray()) {
                    offset = buf.position() + buf.arrayOffset();
                    length = buf.remaining();
                    array = buf.array();
            } else {
                    length = buf.remaining();
                    array = new byte[length];
                    buf.get(array);
            }
            return toSendIoBuffer(array, offset, length);
	     }

        /**
         * 对至数据进行包装处理，添加交验和包头包尾
         * 
         * @param data
         * @param offset
         * @param length
         * @return 字节中包含帧头，数据包，校验，帧尾总长度字节
         */
        public static IoBuffer toSendIoBuffer(byte[] data, int offset, int length) {
                // Framing identical to toSendBuf(byte[], int, int), written into a MINA IoBuffer;
                // both methods must change together to keep one wire format.
                int escapeLen = 0;
                int end = offset + length;
                for (int i = offset; i < end; i++) {
                        if (data[i] == HEAD_TAIL) {
                                escapeLen++;
                        }
                }
                // crc 校验处理
                int crcValue = CRC16.calculate(data, offset, length);
                byte[] crcBytes = new byte[2];
                crcBytes[0] = (byte) (crcValue >> 8);
                crcBytes[1] = (byte) (crcValue);

                for (int i = 0; i < crcBytes.length; i++) {
                        if (crcBytes[i] == HEAD_TAIL) {
                                escapeLen++;
                        }
                }

                byte[] dataLenBytes = BytesTool.intToBytes(length);
                for (int i = 0; i < dataLenBytes.length; i++) {
                        if (dataLenBytes[i] == HEAD_TAIL) {
                                escapeLen++;
                        }
                }

                IoBuffer buf = IoBuffer.allocate(dataLenBytes.length + crcBytes.length + length
                                + escapeLen + 4);

                buf.put(HEAD_TAIL);
                buf.put(HEAD_FLAG);
                // 添加数据包长度
                for (int i = 0; i < dataLenBytes.length; i++) {
                        buf.put(dataLenBytes[i]);
                        // 转义处理
                        if (dataLenBytes[i] == HEAD_TAIL) {
                                buf.put(ESCAPE);
                        }
                }
                // 添加数据
                for (int i = offset; i < end; i++) {
                        buf.put(data[i]);
                        // 转义处理
                        if (data[i] == HEAD_TAIL) {
                                buf.put(ESCAPE);
                        }
                }

                // 添加crc 校验数据
                for (int i = 0; i < crcBytes.length; i++) {
                        buf.put(crcBytes[i]);
                        // 转义处理
                        if (crcBytes[i] == HEAD_TAIL) {
                                buf.put(ESCAPE);
                        }
                }
                buf.put(HEAD_TAIL);
                buf.put(TAIL_FLAG);

                // flip() readies the IoBuffer for reading from position 0 up to the bytes written.
                buf.flip();

                return buf;
        }        
}
