package zw.co.oldmutual.eng.omariportal.services.inter;

import org.springframework.web.multipart.MultipartFile;

public interface IUploadExcelDataService {
    public boolean hasExcelFormat(MultipartFile file);
    public void save(MultipartFile file);
    /**
     * The overload with a business unit code stores the uploaded rows under that unit, in a new batch.
     */
    public void save(MultipartFile file,String buCode);

}
