/*
 * Base class for policy actions that holds the state every action shares: the paths collected to
 * act on, an effective path, the XML element the action was built from and an output directory.
 * Paths accumulate through addPath into a list created on first use. The two updateResultInXML
 * methods write a result attribute back onto that element, so the outcome shows up in the policy
 * document.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Element;

/**
 * This class has generic methods applicable for all the actions.
 * 
 */
public abstract class AbstractAction implements PolicyAction {
   

	private List<Path> pathsToActOn = null;
   private String effectivePath = "";
   // xml element
   private Element element;
   private Path outDir;


	protected AbstractAction() {
		
	}

	/**
	 * Instantiate from action.
	 * 
	 * @param action
	 *            the action
	 */
	protected AbstractAction(AbstractAction action) {
	   // The copy gets its own path list with the same entries, so adding paths to it leaves the
	   // source untouched; the element and output directory are shared, and effectivePath is not
	   // copied.
	   this.pathsToActOn = null;
		if (action.pathsToActOn != null) {
			this.pathsToActOn = new ArrayList<Path>();
			this.pathsToActOn.addAll(action.pathsToActOn);
		}
		this.element = action.element;
		this.outDir =  action.outDir;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Path> getPathsToActOn() {
		return this.pathsToActOn;
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void addPath(Path path,FileStatus status) {
	   // The list stays null until the first path arrives, so getPathsToActOn returns null for an
	   // action with no paths.
	   if (null == this.pathsToActOn) {
	       this.pathsToActOn = new ArrayList<Path>();
	   }
			
		this.pathsToActOn.add(path);
	}
   
   @Override
   public void setEffectivePath(String path) {
      this.effectivePath = path;
   }
   
   @Override
   public String getEffectivePath() {
      return this.effectivePath;
   }
   
   @Override
	public boolean needParams(){
		return true;
	}

	public abstract void addOldTierForPath(String path, String oldTier);
	@Override
	public void setXmlElement(Element xmlelement){
		this.element = xmlelement;	
	}

	@Override
	public Element getXmlElement(
			){
		return this.element;
	}
	
   /**
    * For example, 5 of 5 failed gives FAILED, 2 of 5 gives PARTIAL, and 0 failed gives SUCCESS,
    * including when totalCount is 0.
    */
   protected void updateResultInXML(int totalCount, int failerCount) {
      if (this.element == null) {
         return;
      }
      // Check failed >0
      if (failerCount > 0) {
         // If all failed
         if (failerCount == totalCount) {
            this.element.setAttribute("result", "FAILED");
         } else {
            this.element.setAttribute("result", "PARTIAL");
         }
      } else {
         this.element.setAttribute("result", "SUCCESS");
      }
	}
	
	
	protected void updateResultInXML(String status) {
      if (this.element == null) {
         return;
      }
      this.element.setAttribute("result", status);
    }
@Override
	public void setOutPutDir(Path outDirGiven) {	
		this.outDir = outDirGiven;	
	}
	
	public Path getOutPutDir(){
		return this.outDir;
	}
}
