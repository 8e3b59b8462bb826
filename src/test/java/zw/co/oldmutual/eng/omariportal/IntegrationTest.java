/*
 * Base class for Spring Boot tests that share an application context, a MockMvc client and one
 * registry HTTP server kept in a static field. The server's port is known only after it starts, so
 * its URLs are fed into the context as dynamic properties before the context is built. Each test
 * begins with four tables truncated. Subclasses create their data through upload, which builds a
 * real .xlsx workbook in memory and posts it to the upload endpoint.
 */
package zw.co.oldmutual.eng.omariportal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;

import com.sun.net.httpserver.HttpServer;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import stubs.RegistryStub;
import zw.co.oldmutual.eng.omariportal.services.impl.UploadExcelDataServiceImpl;

/**
 * Runs the application against database test and the registry stand-in, with the scheduler
 * mocked so that the jobs run only when a test calls them.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {
    /**
     * Static, so every subclass and every context built in this JVM reuse the same server.
     */
    private static HttpServer registry;

    @MockitoBean
    TaskScheduler taskScheduler;

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @DynamicPropertySource
    static void registryUrls(DynamicPropertyRegistry properties) throws IOException {
        // A DynamicPropertySource method can run once for each context built; this null check
        // keeps a second server from being started.
        if (registry == null) {
            // Port 0 lets the operating system choose a free port; the persons file path is
            // relative, so the tests must run from the project root.
            registry = RegistryStub.start(0, "backend", "changeit", Path.of("stubs/persons.csv"));
        }
        String baseUrl = "http://localhost:" + registry.getAddress().getPort() + "/";
        properties.add("xarani.auth.url", () -> baseUrl);
        properties.add("direct.base.url", () -> baseUrl + "direct/");
    }

    @BeforeEach
    void emptyTables() {
        // One TRUNCATE statement empties all four tables; business_unit is not listed, so unit
        // rows survive from test to test.
        jdbcTemplate.execute("TRUNCATE personal_detail, match_result, batch, xarani_auth");
    }

    /**
     * Uploads a Sheet1 workbook; each person is ID number, first name, surname, date of birth,
     * gender, and a null leaves that cell out.
     */
    protected ResultActions upload(String buCode, Object[]... persons) throws Exception {
        ByteArrayOutputStream sheetBytes = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Sheet1");
            // Row 0 holds only a header cell, so people start at row 1, and getLastRowNum()+1
            // appends each person after the last row.
            sheet.createRow(0).createCell(0).setCellValue("NationalId");
            for (Object[] person : persons) {
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int column = 0; column < person.length; column++) {
                    // Only String and LocalDate values are written; a value of any other type also
                    // leaves its cell out, so later values keep their own columns.
                    if (person[column] instanceof String text) {
                        row.createCell(column).setCellValue(text);
                    } else if (person[column] instanceof LocalDate date) {
                        row.createCell(column).setCellValue(date);
                    }
                }
            }
            // The workbook is written inside the try, so its bytes are in the buffer before it
            // closes.
            workbook.write(sheetBytes);
        }
        // The part must be named file and carry UploadExcelDataServiceImpl.TYPE to pass the format
        // check; the name people.xlsx is what the success message echoes.
        return mockMvc.perform(multipart("/api/upload")
                .file(new MockMultipartFile("file", "people.xlsx", UploadExcelDataServiceImpl.TYPE, sheetBytes.toByteArray()))
                .param("buCode", buCode));
    }
}
