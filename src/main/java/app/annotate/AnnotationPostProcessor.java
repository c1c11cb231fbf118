/*
 * Reads annotations through the list's key pointer and clears their pending change states. When
 * datasource is 1, it also resets or removes the entries in each annotation's secure file group.
 * Annotations flagged to skip post-processing are only logged, and with approvedOnly set,
 * unapproved annotations are passed over. Subclasses supply the preparation, a format id and the
 * byte rendering.
 */
package app.annotate;

import java.util.Vector;

import ji.annotate.api.Annotation;
import ji.annotate.api.AnnotationExporter;
import ji.annotate.api.AnnotationFilter;
import ji.annotate.api.AnnotationList;
import ui.awt.AnnotationGroup;
import ui.awt.Described;
import ji.secure.SecureEntry;
import ji.secure.SecureSettings;
import valritor.logging.jiLogManager;

public abstract class AnnotationPostProcessor implements AnnotationExporter {


  public void postProcess(AnnotationList annotations,int datasource,boolean approvedOnly,String logSection)
  {
    Described pointer;
    annotations.reset();
    pointer=annotations.keys();
    while (pointer.isActive())
    {
      Annotation ann = annotations.getAnnotation(pointer.getTitle());
      if (ann.skipsPostProcessing()) jiLogManager.logAnnotText(logSection,"No postprocessing of annotation: " + ann);
      else if (!approvedOnly || (approvedOnly && ann.isApproved()))
      {
        // Change states 1 and 2 are set back to 0, and any other state is left as it is.
        switch (ann.getChangeState())
        {
          case 1:
          case 2:
            ann.setChangeState(0);
        }
        SecureSettings secure=ann.getAttributes();
        // File entries are touched only when the annotation has secure attributes and datasource
        // is 1.
        if ((secure != null) && (datasource == 1))
        {
          SecureEntry _file;
          AnnotationGroup files = secure.getFiles();
          int nFiles=files.size();
          // Entries in state 3 are collected here and removed only after the scan, so no removal
          // shifts the indices that k walks up to nFiles.
          Vector<Object> deleteKeys=new Vector<Object>();
          Object key;
          // pending states are reset, entries in state 3 are removed afterwards
          for (int k=0;k<nFiles;k++)
          {
            _file = (SecureEntry)files.elementAt(k);
            switch (_file.state)
            {
                case 1:
                case 2:
                    _file.state=0;
                    break;
                case 3:
                    deleteKeys.addElement(_file);
                    break;
            }

        }
        int nDeleteKeys=deleteKeys.size();
        for (int k=0;k<nDeleteKeys;k++)
        {
          // The collected entry object itself serves as the removal key.
          key=deleteKeys.elementAt(k);
          files.remove(key);
        }
      }
    }
  }
}

public abstract void prepare();

public abstract int getFormatId();

/**
 * Subclasses turn the list into bytes for their own format and may throw any exception.
 */
public abstract byte[] render(AnnotationList annotations,AnnotationContext context,boolean standardise,boolean[] approvals,String explanation,boolean forPrinting,boolean watermark,boolean[] realseals,boolean embedApprovals,AnnotationFilter filter) throws Exception;

}
