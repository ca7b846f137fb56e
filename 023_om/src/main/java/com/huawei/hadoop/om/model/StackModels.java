/*
 * Root of a models document that holds StackModel entries, each bound from a model element, with a
 * clone that gives the copy its own list.
 */
package com.huawei.hadoop.om.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "models")
@XmlAccessorType(XmlAccessType.FIELD)
public class StackModels implements Cloneable {
	
	@XmlElement(name = "model")
    private List<StackModel> models;

	public List<StackModel> getModes() {
		return models;
	}

	public void setModes(List<StackModel> modes) {
		this.models = modes;
	}
	
	@Override
	public String toString() {
		return "Models:"+this.models;
	}
	
	@Override
	public StackModels clone() throws CloneNotSupportedException {
		// super.clone copies the field by reference, so the code below replaces the list with a
		// new one of entries cloned through StackModel.clone; when the field is null, the copy
		// keeps null.
		StackModels stackModels = (StackModels)super.clone();
		if (this.getModes() == null) {
			return stackModels;
		}
		List<StackModel> models = new ArrayList<StackModel>();
		stackModels.setModes(models);
		for (StackModel tmp : this.getModes()) {
			models.add(tmp.clone());
		}
		return stackModels;
	}
}
