package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixnebex.netpulsemain.database.FileService;
import com.ixnebex.netpulsemain.database.model.Result;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class FileServiceTest extends AppTestBase {

    @Test
    public void resultsRoundTripEncryptedAndMissingFileReadsNull() throws Exception {
        FileService files = FileService.getInstance(app);
        Map<Integer, Result> results = new HashMap<>();
        results.put(1, new Result(1, 12.5, 3.5, 8, 1, -60, "plain-isp-name", "10.1.2.3", false));

        files.saveResult(results);

        assertEquals(results, files.getResult());
        byte[] stored = Files.readAllBytes(new File(files.getContext().getFilesDir(), FileService.RESULT_MAP).toPath());
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("plain-isp-name"));

        HashMap<String, Long> servers = new HashMap<>();
        servers.put("http://a/", 5L);
        files.saveSelectedServerList(servers);
        assertEquals(servers, files.getSelectedServerList());
        files.deleteTempFiles();
        assertNull(files.getSelectedServerList());
    }

    @Test
    public void fileSealedWithAnotherKeyReadsNull() throws Exception {
        FileService files = FileService.getInstance(app);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("another-key-16ch".getBytes(StandardCharsets.UTF_8), "AES"));
        HashMap<Integer, Result> results = new HashMap<>();
        results.put(1, new Result(1));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(files.getContext().getFilesDir(), FileService.RESULT_MAP)))) {
            out.writeObject(new SealedObject(results, cipher));
        }

        assertNull(files.getResult());
    }
}
