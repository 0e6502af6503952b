package plugins.big.bigsnake.rsc;

import icy.image.ImageUtil;

import java.awt.Image;

import plugins.big.bigsnake.rsc.icon.SnakeIconsSD;

/**
 * ResourceUtilSD Class: utility used in the GUI to access images and
 * icons for display.
 * 
 * Singleton-type class. Icons are chosen using {@link SnakeIconsSD} enum. 
 */
public class ResourceUtilSD 
{
	
	/**
	 * Instance variable of singleton class
	 */
	private static ResourceUtilSD instance_ = null;
	
	
	/**
	 * Singleton design pattern
	 * 
	 * @return instance_
	 */
	public static ResourceUtilSD getInstance()
	{
		// Created on the first call; every later call returns the same object.
		if(instance_ == null)
			instance_ = new ResourceUtilSD();
		return instance_;
	}

	
	/************************************************************
	 * Main methods
	 ************************************************************/
	
	/**
	 * Returns the banner displayed in the about window.
	 * 
	 * @return Image displayed in the about window
	 */
	public Image getAboutBanner()
	{
		// A relative resource name resolves against this class's package, so the banner is looked
		// up in the same folder as this class.
		return ImageUtil.load(getClass().getResourceAsStream("snakes_about.png"));
	}
	
	
	/**
	 * Returns an image of the corresponding snake icon, 
	 * of specified size.
	 * 
	 * @param icon Enum of {@link SnakeIconsSD} type
	 * @return Icon
	 */
	public Image getIcon(SnakeIconsSD icon)
	{
		// A null icon throws NullPointerException here, because a switch on an enum dereferences
		// it.
		switch(icon)
		{
		case OUROBOROS16:
			// The icons are looked up in the "icon" subfolder of this class's package, with one
			// file per size.
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros16.png"));
		case OUROBOROS24:
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros24.png"));
		case OUROBOROS32:
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros32.png"));
		case OUROBOROS48:
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros48.png"));
		case OUROBOROS64:
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros64.png"));
		case OUROBOROS128:
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros128.png"));
		case OUROBOROS256:
			return ImageUtil.load(getClass().getResourceAsStream("icon/ouroboros256.png"));
		// Any constant without its own case falls through to here and gets null.
		default:
			return null;
		}
	}
}
