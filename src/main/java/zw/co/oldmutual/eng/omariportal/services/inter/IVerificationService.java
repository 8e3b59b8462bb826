/*
 * Declares verification of one batch into a list of responses, and a parameterless matching pass
 * over unmatched personal details.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

import java.util.List;

import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

public interface IVerificationService {
    List<VerifyResponse> verifyBatch(Long batchId);
    void matchAllUnmatchedPersonalDetails();
}
