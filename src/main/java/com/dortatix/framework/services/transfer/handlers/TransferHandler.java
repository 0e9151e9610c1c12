package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferLink;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.common.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeromq.ZMQ;

import org.json.JSONObject;

/**
 * Abstract class that defines the structure of handlers that transfer data
 * between devices
 */
public abstract class TransferHandler {

    /**
     * Header bytes at the front of every received chunk. writeChunksFromSocket skips them, and
     * getNumberOfChunks subtracts them from each chunk's capacity.
     */
    public static final long ADDITIONAL_LENGTH = 38;
    /**
     * With a 38-byte header, each chunk carries at most 65536 - 38 = 65498 payload bytes.
     */
    public static final long DEFAULT_BUFFER_SIZE = 65536; //bytes
    /**
     * Checked before each read in writeStreamToSocket. A chunk already being sent still completes.
     */
    public boolean shouldStopWritingChunks = false;


    public String id;
    public String name;
    public long size; // Defined as bytes long
    public DataOutputStream dos;


    public TransferHandler(String id, String name, long size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    /**
     * Static, so subclasses hide it rather than override it; the answer depends on the class named
     * at the call site.
     */
    public static boolean canTransferBatches() {
        return false;
    }

    /**
     * Creates a storage directory if doesn't exist & Opens an output-stream to a file
     * to be written and creates the file. defines a DataOutput stream to the file.
     */
    public boolean prepareFileOutputStream(String filePath) {
        // filePath must contain "/". Without one, substring(0, -1) throws, which is caught, and
        // the method returns false.
        boolean isPrepared = false;
        try {
            File folder = new File(filePath.substring(0, filePath.lastIndexOf("/")));
            File file = new File(filePath);
            FileOutputStream fileOutputStream = null;

            if (!folder.exists()) {
                // The mkdirs result is ignored. A missing folder surfaces when createNewFile
                // throws, giving false.
                folder.mkdirs();
            }

            // An existing file is deleted and recreated, so old content never mixes with new
            // chunks.
            if (file.exists()) {
                Logger.log("[TransferHandler] (prepareFileOutputStream) file already exists, rewriting " + filePath);
                file.delete();
            }
            file.createNewFile();
            fileOutputStream = new FileOutputStream(filePath);
            this.setDataOutputStream(fileOutputStream);
            isPrepared = fileOutputStream != null;

        } catch (Exception e) {
            Logger.log("[TransferHandler] (prepareFileOutputStream) Exception: " + e);

        }
        return isPrepared;
    }

    /**
     * Closes the fileOutputStream that the handler writes to, so the file can be used.
     * Compares the fileSize on device with the original fileSize
     */
    public TransferableContentItemStatus closeOutputStream(Context context, long originalSize, String savePath) {

        try {
            if (this.dos != null) {
                // Flush first so bytes still held by the BufferedOutputStream reach the file
                // before the size check.
                this.dos.flush();
                this.dos.close();
            }
        } catch (IOException e) {
            Logger.log("[TransferHandler] (closeOutputStream) failed to close outputStream: " + e);

        }

        // The size check runs even if closing failed.
        TransferableContentItemStatus status = TransferHandlerUtils.isFileMatchingSize(savePath, originalSize)
                ? TransferableContentItemStatus.Ok
                : TransferableContentItemStatus.GeneralError;
        return status;
    }

    /**
     * Wraps the file stream in a buffered DataOutputStream used for writing chunks
     */
    private void setDataOutputStream(FileOutputStream fileOutputStream) {

        this.dos = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
    }

    /**
     * Write the file chunks into the file, skipping the chunk header
     */
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] data) {
        try {
            if (data != null && dos != null) {
                // Each chunk must be at least ADDITIONAL_LENGTH bytes, or the negative length
                // throws and GeneralError is returned. For a 100-byte chunk, 62 bytes are written
                // starting at offset 38.
                this.dos.write(data, (int) ADDITIONAL_LENGTH, (int) (data.length - ADDITIONAL_LENGTH));
            } else {
                return TransferableContentItemStatus.GeneralError;
            }
        } catch (Exception e) {
            Logger.log("[TransferHandler] (writeChunksFromSocket) Exception: " + e);
            return TransferableContentItemStatus.GeneralError;
        }
        return TransferableContentItemStatus.Ok;
    }


    /**
     * append reduced id to the byte array, and send it through the callback.
     * When chunks are sent, reduced id should be attached to any chunk sent to the other side, so it can identify from what transfer the chunk it's from
     *
     * @param id       reduced id of transfer
     * @param buffer   chunk to send
     * @param lastRead number of bytes of the buffer to send
     */
    private void onChunkAvailableAppendAdditionalBytesAndSend(byte[] id, byte[] buffer, int lastRead, EventCallback callbacks) {
        // The result is id followed by the first lastRead bytes of buffer; a 4-byte id and
        // lastRead 10 give 14 bytes.
        byte[] finalBuffer = new byte[id.length + lastRead];

        System.arraycopy(id, 0, finalBuffer, 0, id.length); // Header Buffer
        System.arraycopy(buffer, 0, finalBuffer, id.length, lastRead);

        callbacks.onChunkAvailable(finalBuffer, finalBuffer.length);
    }

    /**
     * Reads a file buffer by buffer and sends the through the Sender
     */
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream inputStream, long fileSize,
                                                             int chunkIndex, String chunkIndicator, ZMQ.Socket sender,
                                                             EventCallback callbacks) {
        DataInputStream is = null;
        BufferedInputStream bis = null;

        try {
            // Formulating the Header Buffer
            byte[] header = TransferHandlerUtils.getCombinedByteArray(Integer.toHexString(chunkIndex), chunkIndicator,
                    TransferLink.ChunkIndicator.D.name(), null);
            byte[] buffer = new byte[(int) DEFAULT_BUFFER_SIZE];

            // The header is copied once. Each read fills only the space after it, so every chunk
            // sent from this call carries the same header.
            System.arraycopy(header, 0, buffer, 0, header.length);

            int read = 0;

            bis = new BufferedInputStream(inputStream);
            is = new DataInputStream(bis);

            // If stopped early, the method still reports Ok through onDone.
            while (!this.shouldStopWritingChunks && fileSize > 0) {
                // Never more than the space after the header. With a 38-byte header and fileSize
                // 100000, reads are 65498, then 34502.
                int min = (int) Math.min(fileSize, buffer.length - header.length);

                // read may return fewer bytes than min; the loop continues until fileSize bytes
                // are consumed.
                read = is.read(buffer, header.length, min);  // Read how much bytes you can, return how much bytes read
                if (read < 0) {
                    throw new IOException("End of stream reached before fileSize bytes were read");
                }
                fileSize -= read;

                // A failed send is only logged; the loop goes on to the next read.
                if (!sender.send(buffer, 0, read + header.length, 0)) {
                    Logger.log("[TransferHandler] (writeStreamToSocket) sent failed");
                }
            }
            is.close();
        } catch (Exception e) {
            Logger.log("[TransferHandler] (writeStreamToSocket) Exception: " + e);
            // On an exception only onError is called, never onDone.
            callbacks.onError(e.toString());
            return TransferableContentItemStatus.GeneralError;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.log("[TransferHandler] (writeStreamToSocket) failed to close fileInputStream: " + e);

                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Logger.log("[TransferHandler] (writeStreamToSocket) failed to close bis: " + e);

                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.log("[TransferHandler] (writeStreamToSocket) failed to close is: " + e);

                }
            }
        }
        callbacks.onDone(TransferableContentItemStatus.Ok);
        return TransferableContentItemStatus.Ok;
    }

    /**
     * Creates a FileInputStream to a file located in the provided filepath
     * If path is invalid throws FileNotFoundException error
     */
    public FileInputStream getReadStream(String filepath) throws FileNotFoundException {
        // Returns a stream only for an existing file. A missing file and other open failures end
        // in FileNotFoundException.
        try {
            File f = new File(filepath);
            if (f.exists()) {
                return new FileInputStream(f);
            }
        } catch (FileNotFoundException e) {
            // Too many streams open at a time - wait two sec and retry
            if (e.getMessage() != null && e.getMessage().contains("Too many open files")) {
                try {
                    Logger.log("Too many open files: Thread waits 2 sec");
                    Thread.sleep(2000);
                } catch (Exception ee) {
                    Logger.log("[TransferHandler] (getReadStream) failed to wait on thread " + ee);
                }
                return getReadStream(filepath);
            }
        }
        Logger.log("[TransferHandler] (getReadStream) File not found in the provided path: " + filepath);
        throw new FileNotFoundException("File not found in the provided path: " + filepath);
    }

    /**
     * Deletes the file from Device
     */
    public boolean removeFileFromDevice(String filePath) {
        // Returns false when the file is absent, the delete fails, or an exception occurs.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
            Logger.log("[TransferHandler] (removeFileFromDevice) Exception: " + e);
        }
        return false;
    }


    /**
     * Receives the size of the FileOutputStream & returns the number of chunks
     * that will be created
     */
    public int getNumberOfChunks() {
        // This matches the payload per chunk in writeStreamToSocket when its header is
        // ADDITIONAL_LENGTH bytes.
        long remainingFileSize = this.getSize();

        // ADDITIONAL_LENGTH + size <= DEFAULT_BUFFER_SIZE = no need to do algorithm
        if (remainingFileSize + ADDITIONAL_LENGTH <= DEFAULT_BUFFER_SIZE) {
            return 1;
        }
        int chunkCount = 0;
        // This equals ceil(size / 65498); for example, 100000 bytes gives 65498 + 34502, which is
        // 2 chunks.
        while (remainingFileSize > 0) {
            int min = (int) Math.min(remainingFileSize, DEFAULT_BUFFER_SIZE - ADDITIONAL_LENGTH);
            remainingFileSize -= min;
            chunkCount++;
        }
        return chunkCount;
    }

    public abstract boolean shouldReadFromSocket();

    public abstract TransferableContentItemStatus writeContentItem(Context context) throws Exception;

    public abstract boolean shouldWriteToSocket();

    public abstract boolean hasWritePermission(Context context);

    /**
     * Returns the path of the transferred file
     */
    public abstract String getFilePath() throws Exception;

    public abstract JSONObject getItemJsonObject() throws Exception;

    public abstract Transfer.SupportedTypes getHandlerContentType();

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public DataOutputStream getDataOutputStream() {
        return this.dos;
    }

    public void setShouldStopWritingChunks(boolean shouldStopWritingChunks) {
        this.shouldStopWritingChunks = shouldStopWritingChunks;
    }

    /**
     * writeStreamToSocket calls onDone after streaming finishes and onError when an exception
     * occurs.
     */
    public static abstract class EventCallback {

        public abstract void onChunkAvailable(byte[] buffer, int size);

        public abstract void onDone(TransferableContentItemStatus transferableContentItemStatus);

        public abstract void onError(String errorMessage);
    }

}
