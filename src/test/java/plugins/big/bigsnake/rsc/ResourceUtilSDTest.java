/*
 * Loads every SnakeIconsSD icon from the shared ResourceUtilSD instance and checks that each is
 * square, with a side equal to the number after OUROBOROS in its constant name. It then checks
 * that the about banner is 400 pixels wide.
 */
package plugins.big.bigsnake.rsc;

import static org.junit.Assert.assertEquals;

import java.awt.Image;

import org.junit.Test;

import plugins.big.bigsnake.rsc.icon.SnakeIconsSD;

/**
 * Job 18: the icons and the about banner load from the resources.
 */
public class ResourceUtilSDTest
{
	@Test
	public void loadsIconsOfTheirSizeAndBanner()
	{
		ResourceUtilSD resources = ResourceUtilSD.getInstance();
		for(SnakeIconsSD icon : SnakeIconsSD.values())
		{
			Image image = resources.getIcon(icon);
			// Any constant without a number after that prefix makes parseInt throw and fails the
			// test.
			int size = Integer.parseInt(icon.name().substring("OUROBOROS".length()));
			assertEquals(size, image.getWidth(null));
			assertEquals(size, image.getHeight(null));
		}
		assertEquals(400, resources.getAboutBanner().getWidth(null));
	}
}
