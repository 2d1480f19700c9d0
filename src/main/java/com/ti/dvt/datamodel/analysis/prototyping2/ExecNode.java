package com.ti.dvt.datamodel.analysis.prototyping2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of the profiler tree: a hidden root (level 0), the OS (level 1), its
 * contexts (tasks, software and hardware interrupts), their functions and
 * modules, and the callees recorded under those (User nodes). A node has a
 * name, text properties, objects kept for others under a key, and may be
 * hidden from reports.
 */
public class ExecNode
{
	/**
	 * What a node stands for.
	 */
	public enum NodeType
	{
		Core,
		OS,
		Task,
		Hwi,
		Swi,
		Function,
		Module,
		User
	}

	protected NodeType nodeType;
	protected ExecNode parent = null;
	/** the depth of the node: 0 for a node without parent */
	protected int level = 0;
	/** objects kept under a key by the node's users */
	protected final HashMap<String, Object> refObjs = new HashMap<String, Object>();
	private Name name;
	private boolean visible = true;
	private final ArrayList<ExecNode> children = new ArrayList<ExecNode>();
	private final HashMap<String, ExecNode> childByName = new HashMap<String, ExecNode>();
	private final HashMap<String, String> properties = new HashMap<String, String>();

	public ExecNode(String name, NodeType nodeType)
	{
		this.name = new Name(name);
		this.nodeType = nodeType;
	}

	public Name getName()
	{
		return name;
	}

	public String getNameId()
	{
		return name.getId();
	}

	/**
	 * Renames the node; its parent finds it by the new name.
	 */
	public void setNameId(String id)
	{
		if (parent != null && parent.childByName.get(getNameId()) == this)
		{
			parent.childByName.remove(getNameId());
			parent.childByName.putIfAbsent(id, this);
		}
		name = new Name(id);
	}

	public ExecNode getParent()
	{
		return parent;
	}

	public ArrayList<ExecNode> getChildren()
	{
		return children;
	}

	/**
	 * @return the child of that name, or null
	 */
	protected ExecNode findChild(String id)
	{
		return childByName.get(id);
	}

	/**
	 * Makes the node a child of this one, one level below it.
	 */
	protected void attachChild(ExecNode child)
	{
		child.parent = this;
		child.level = level + 1;
		children.add(child);
		childByName.putIfAbsent(child.getNameId(), child);
	}

	public void removeChild(ExecNode child)
	{
		if (!children.remove(child))
			return;
		if (childByName.get(child.getNameId()) == child)
			childByName.remove(child.getNameId());
		child.parent = null;
	}

	public void removeAllChildren()
	{
		for (ExecNode child : children)
			child.parent = null;
		children.clear();
		childByName.clear();
	}

	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * Shows or hides the node in reports and long names; its children stay as they are.
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * @return the names of the visible nodes from the top down to this one, joined by the separator
	 */
	public String constructLongName(String separator)
	{
		StringBuilder longName = new StringBuilder();
		for (ExecNode node = this; node != null; node = node.parent)
		{
			if (!node.visible)
				continue;
			if (longName.length() > 0)
				longName.insert(0, separator);
			longName.insert(0, node.getNameId());
		}
		return longName.toString();
	}

	public void setProperty(String key, String value)
	{
		properties.put(key, value);
	}

	/**
	 * @return the property, or null when it is not set
	 */
	public String getProperty(String key)
	{
		return properties.get(key);
	}

	/**
	 * @return the property read as a decimal or 0x-hexadecimal number, 0 when it is not set or not a number
	 */
	public long getPropertyValue(String key)
	{
		String value = properties.get(key);
		if (value == null)
			return 0;
		try
		{
			return Long.decode(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * @return the object kept under that key, or null
	 */
	public Object getRefObj(String key)
	{
		return refObjs.get(key);
	}
}
