/*
 * Reads an uploaded .xlsx workbook into PersonalDetail rows and saves them under a newly created
 * batch. Both save methods pass the file stream to excelToPersonalData, which first saves a
 * PENDING Batch, then walks the sheet named Sheet1, skips its first row and maps cells by column
 * index to ID number, names, date of birth and gender. The overload with a business unit code
 * resolves the unit first, puts it on the batch and then on every row; the other overload leaves
 * both without a unit. Each IOException is rethrown as a RuntimeException carrying its message.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.models.enums.Status;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IUploadExcelDataService;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class UploadExcelDataServiceImpl implements IUploadExcelDataService {
    private static final Logger log = LoggerFactory.getLogger(UploadExcelDataServiceImpl.class);
    /**
     * hasExcelFormat needs this exact string, so a file sent with any other content type fails the
     * check whatever its contents.
     */
    public static String TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    static String[] HEADERS = {"NationalId", "FirstName", "Surname", "DateOfBirth"};
    /**
     * The workbook must hold a sheet with exactly this name; without it getSheet returns null and
     * parsing ends in a NullPointerException.
     */
    static String SHEET = "Sheet1";
    private final PersonalDetailsRepository personalDetailsRepository;
    private final BatchRepository batchRepository;
    private final BusinessUnitRepository businessUnitRepository;

    @Override
    public boolean hasExcelFormat(MultipartFile file) {
        // Only the content type declared with the upload is checked, not the bytes; a null type
        // gives false.
        return TYPE.equals(file.getContentType());
    }

    @Override
    public void save(MultipartFile file) {
        try {
            // Passing null as the unit gives a batch and rows with no business unit.
            List<PersonalDetail> personalDetails = excelToPersonalData(file.getInputStream(), null);

            // saveAll writes the parsed rows together, only after the whole sheet has been read.
            personalDetailsRepository.saveAll(personalDetails);
        } catch (IOException e) {
            throw new RuntimeException("fail to store excel data: " + e.getMessage());
        }
    }

    @Override
    public void save(MultipartFile file, String buCode) {
        try {
            // The unit is resolved before the stream is read, so an unknown code fails before any
            // batch is created.
            BusinessUnit businessUnit = businessUnitRepository.findByCode(buCode)
                    .orElseThrow(() -> new RuntimeException("Business Unit not found"));

            List<PersonalDetail> personalDetails = excelToPersonalData(file.getInputStream(), businessUnit);

            // excelToPersonalData puts the unit only on the batch, so each row gets it here as
            // well.
            personalDetails.forEach(personalDetail -> personalDetail.setBusinessUnit(businessUnit));

            personalDetailsRepository.saveAll(personalDetails);
        } catch (IOException e) {
            throw new RuntimeException("fail to store excel data: " + e.getMessage());
        }
    }

    /**
     * Name and description both read as "Batch " plus the current local time, which is read twice;
     * the saved entity is returned so that rows can point to it.
     */
    private Batch createBatch(BusinessUnit businessUnit) {
        Batch batch = new Batch();
        batch.setBatchName("Batch " + LocalDateTime.now().toString());
        batch.setBatchDescription("Batch " + LocalDateTime.now().toString());
        batch.setBatchStatus(String.valueOf(Status.PENDING));
        batch.setBusinessUnit(businessUnit);

        return batchRepository.save(batch);
    }

    private List<PersonalDetail> excelToPersonalData(InputStream is, BusinessUnit businessUnit) {
        // The batch is saved before the workbook is opened, so every upload creates one batch even
        // when the sheet holds only its header row.
        Batch currentBatch = createBatch(businessUnit);

        // try-with-resources closes the workbook on success and on error alike.
        try (Workbook workbook = new XSSFWorkbook(is)) {

            Sheet sheet = workbook.getSheet(SHEET);
            Iterator<Row> rows = sheet.iterator();

            List<PersonalDetail> personalDetails = new ArrayList<>();

            // rowNumber counts rows handed out by the iterator, which only yields rows present in
            // the sheet, so the row skipped is the first present one.
            int rowNumber = 0;
            while (rows.hasNext()) {
                Row currentRow = rows.next();
                log.info("Processing row: {}", rowNumber);

                // skip header
                if (rowNumber == 0) {
                    rowNumber++;
                    continue;
                }

                Iterator<Cell> cellsInRow = currentRow.iterator();

                // A row whose cells are all blank still yields a PersonalDetail with every field
                // unset, and it is saved like any other.
                PersonalDetail personalDetail = new PersonalDetail();

                // The cell iterator skips blank cells, so each value goes by its cell's own column.
                while (cellsInRow.hasNext()) {
                    Cell currentCell = cellsInRow.next();

                    switch (currentCell.getColumnIndex()) {
                        case 0:
                            // getStringCellValue throws IllegalStateException for a numeric cell,
                            // so the ID, name and gender columns must hold text.
                            personalDetail.setIdNumber(formatIdNumber(currentCell.getStringCellValue()));
                            break;
                        case 1:
                            personalDetail.setFirstName(currentCell.getStringCellValue());
                            break;
                        case 2:
                            personalDetail.setLastName(currentCell.getStringCellValue());
                            break;
                        case 3:
                            // Column 3 must be a numeric date cell; a text cell here throws, while
                            // a blank cell yields null.
                            personalDetail.setDateOfBirth(currentCell.getLocalDateTimeCellValue());
                            break;
                        // A fifth column, not listed in HEADERS, is read as gender; columns from
                        // index 5 on are ignored.
                        case 4:
                            personalDetail.setGender(currentCell.getStringCellValue());
                            break;
                        default:
                            break;
                    }
                }

                log.info("Saving personal detail: {}", personalDetail);

                // All rows of one upload share the single batch created at the start.
                personalDetail.setBatch(currentBatch);

                personalDetails.add(personalDetail);
                rowNumber++;
            }

            return personalDetails;
        } catch (IOException e) {
            throw new RuntimeException("fail to parse Excel file: " + e.getMessage());
        }
    }

    private String formatIdNumber(String idNumber) {
        // Removes all whitespace, then every hyphen, e.g. "12 34-56" becomes "123456".
        return idNumber
                .replaceAll("\\s+", "")
                .replaceAll("-", "");
    }

    public UploadExcelDataServiceImpl(final PersonalDetailsRepository personalDetailsRepository,
                                      final BatchRepository batchRepository,
                                      final BusinessUnitRepository businessUnitRepository) {
        this.personalDetailsRepository = personalDetailsRepository;
        this.batchRepository = batchRepository;
        this.businessUnitRepository = businessUnitRepository;
    }
}
