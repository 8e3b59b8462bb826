/*
 * Checks OMDS personal detail rows against the Xarani person endpoint, sending a bearer token from
 * IXaraniAuthService. verifyBatch clears the cached token, then verifies each unmatched row of the
 * batch and returns the responses in row order. matchAllUnmatchedPersonalDetails verifies every
 * unmatched row of the unit and passes each result to VerificationUtils.match, logging and
 * skipping rows whose match fails. verify makes at most two attempts, getting a new token after
 * each failure, and returns null when both fail.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IVerificationService;
import zw.co.oldmutual.eng.omariportal.services.inter.IXaraniAuthService;
import zw.co.oldmutual.eng.omariportal.utils.AuthHelper;
import zw.co.oldmutual.eng.omariportal.utils.VerificationUtils;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class XaraniVerificationService implements IVerificationService {
    private static final Logger log = LoggerFactory.getLogger(XaraniVerificationService.class);
    /**
     * The ID number is appended right after the equals sign to form the query value.
     */
    private static final String VERIFY_URL = "service/person/?id_number=";
    private static final String BU_CODE = "OMDS";
    private static final String SOURCE = "XARANI";
    private final IXaraniAuthService xaraniAuthService;
    private final PersonalDetailsRepository personalDetailsRepository;
    private final MatchResultRepository matchResultRepository;
    private final BusinessUnitRepository businessUnitRepository;
    private final VerificationUtils verificationUtils;
    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${xarani.auth.url}")
    private String BASE_URL;

    @Override
    public List<VerifyResponse> verifyBatch(Long batchId) {
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("User {} verifying batch with batch id  {}", AuthHelper.getPrincipal(), batchId);
        // Clearing the token makes the first verify call below log in again, so each batch run
        // starts with a new token.
        xaraniAuthService.resetToken();

        List<VerifyResponse> verifyResponses = new ArrayList<>();

        List<PersonalDetail> personalDetails = personalDetailsRepository.findAllByBatch_IdAndBusinessUnitAndMatchResultIsNull(
                batchId,
                businessUnit.orElseThrow(() -> new RuntimeException("Business unit not found"))
        );

        // A null from verify, after both attempts failed, is added as is, so the list keeps one
        // entry per row.
        for (PersonalDetail personalDetail : personalDetails) {
            verifyResponses.add(verify(personalDetail));
        }

        return verifyResponses;
    }

    @Override
    public void matchAllUnmatchedPersonalDetails() {
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("Business Code::::" + BU_CODE);
        log.info("Business Unit::::  {}", businessUnit);

        List<PersonalDetail> personalDetails = verificationUtils.findAllUnmatchedPersonalDetailsByBusinessUnit(businessUnit.
                orElseThrow(() -> new RuntimeException("Business unit not found"))
        );

        log.info("Personal Details Size::::  {}", personalDetails.size());

        for (PersonalDetail personalDetail : personalDetails) {
            log.info("Matching personal detail with id number: " + personalDetail.getIdNumber());
            VerifyResponse res = verify(personalDetail);
            // A null response or a blank field makes match throw; the row stays unmatched for the
            // next run and the loop goes on.
            try {
                verificationUtils.match(personalDetail, res);
            } catch (Exception e) {
                log.error("Error while matching personal detail with id number {}: {}", personalDetail.getIdNumber(), e.getMessage());
            }
        }
    }

    /**
     * Returns the parsed body with its source set to XARANI, or null if both attempts throw.
     */
    public VerifyResponse verify(PersonalDetail personalDetail) {
        String accessToken = xaraniAuthService.getAccessToken();

        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " + accessToken);
        // The entity carries only the headers, since a GET sends no body.
        HttpEntity<String> entity = new HttpEntity<>(null, headers);

        int count = 0;
        log.info("Count is: {}", count);
        VerifyResponse verifyResponse = null;

        // count only rises on failure, so the loop runs once on success and at most twice in all:
        // e.g. the first call fails, count becomes 1, the second succeeds and breaks; if it fails
        // too, count becomes 2 and null is returned.
        while (count < 2) {
            try {
                ResponseEntity<VerifyResponse> response = restTemplate.exchange(
                        BASE_URL + VERIFY_URL + personalDetail.getIdNumber(),
                        HttpMethod.GET,
                        entity,
                        VerifyResponse.class);

                verifyResponse = response.getBody();
                // An empty body leaves verifyResponse null, so this line throws a
                // NullPointerException, which the catch treats like any other failure.
                verifyResponse.setSource(SOURCE);

                log.info("Response from Xarani API: {}", verifyResponse);

                break;
            } catch (Exception e) {
                log.error("Error while calling Xarani API: {}", e.getMessage());

                // Any error, not only a rejected token, discards the cached token.
                xaraniAuthService.resetToken();

                // retry with a freshly issued token
                HttpHeaders retryHeaders = new HttpHeaders();
                // With the store just cleared, getAccessToken logs in again here; this also runs
                // after the last failure, leaving a fresh token cached for the next call.
                retryHeaders.add("Authorization", "Bearer " + xaraniAuthService.getAccessToken());
                entity = new HttpEntity<>(null, retryHeaders);

                count = count + 1;
            }
        }

        return verifyResponse;
    }

    /**
     * Spring injects the dependencies here; BASE_URL is filled afterwards from xarani.auth.url,
     * the same property the auth service uses for login.
     */
    public XaraniVerificationService(final IXaraniAuthService xaraniAuthService,
                                     final PersonalDetailsRepository personalDetailsRepository,
                                     final MatchResultRepository matchResultRepository,
                                     final BusinessUnitRepository businessUnitRepository,
                                     final VerificationUtils verificationUtils) {
        this.xaraniAuthService = xaraniAuthService;
        this.personalDetailsRepository = personalDetailsRepository;
        this.matchResultRepository = matchResultRepository;
        this.businessUnitRepository = businessUnitRepository;
        this.verificationUtils = verificationUtils;
    }
}
