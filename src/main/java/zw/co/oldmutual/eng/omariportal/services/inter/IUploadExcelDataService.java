package zw.co.oldmutual.eng.omariportal.services.inter;

import org.springframework.web.multipart.MultipartFile;

public interface IUploadExcelDataService {
    public boolean hasExcelFormat(MultipartFile file);
    public void save(MultipartFile file);
    /**
     * The overload with a batch argument stores the uploaded rows under that batch.
     */
    public void save(MultipartFile file,String batch);

}
