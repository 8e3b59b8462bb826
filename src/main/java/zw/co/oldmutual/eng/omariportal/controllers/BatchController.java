/*
 * Exposes three HTTP endpoints under /api, each handing the request to an injected service and
 * returning that service's result unchanged. An upload passes a format check first, then goes to
 * one of two save overloads depending on whether buCode was sent. The two verify endpoints differ
 * only in which verification service they call, and both return its list of VerifyResponse as
 * JSON. The controller keeps no state beyond the three services it receives once in its
 * constructor.
 */
package zw.co.oldmutual.eng.omariportal.controllers;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import zw.co.oldmutual.eng.omariportal.services.impl.DirectVerificationService;
import zw.co.oldmutual.eng.omariportal.services.impl.XaraniVerificationService;
import zw.co.oldmutual.eng.omariportal.services.inter.IUploadExcelDataService;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

/**
 * Uploads a sheet as a new batch and verifies one batch on demand against either registry.
 */
@RestController
@RequestMapping("/api")
public class BatchController {
    private final IUploadExcelDataService uploadExcelDataService;
    private final XaraniVerificationService xaraniVerificationService;
    private final DirectVerificationService directVerificationService;

    @PostMapping("/upload")
    public ResponseEntity<String> upload(@RequestParam("file") MultipartFile file,
                                         @RequestParam(value = "buCode", required = false) String buCode) {
        // A file that fails the check gets 400 with a fixed message and nothing is saved; the
        // controller test expects the batch count to stay unchanged.
        if (!uploadExcelDataService.hasExcelFormat(file)) {
            return ResponseEntity.badRequest().body("Please upload an excel file!");
        }
        // buCode is optional: when it is absent the one-argument save runs, and any value that is
        // sent, even an empty one, goes to the two-argument save.
        if (buCode != null) {
            uploadExcelDataService.save(file, buCode);
        } else {
            uploadExcelDataService.save(file);
        }
        // Exceptions thrown by save are not caught here, so this 200 is sent only after save
        // returns.
        return ResponseEntity.ok("Uploaded the file successfully: " + file.getOriginalFilename());
    }

    @GetMapping("/batches/{batchId}/verify/xarani")
    public List<VerifyResponse> verifyWithXarani(@PathVariable Long batchId) {
        return xaraniVerificationService.verifyBatch(batchId);
    }

    @GetMapping("/batches/{batchId}/verify/direct")
    public List<VerifyResponse> verifyDirect(@PathVariable Long batchId) {
        return directVerificationService.verifyBatch(batchId);
    }

    /**
     * Spring supplies all three services through this constructor, which lets the fields be final.
     */
    public BatchController(final IUploadExcelDataService uploadExcelDataService,
                           final XaraniVerificationService xaraniVerificationService,
                           final DirectVerificationService directVerificationService) {
        this.uploadExcelDataService = uploadExcelDataService;
        this.xaraniVerificationService = xaraniVerificationService;
        this.directVerificationService = directVerificationService;
    }
}
