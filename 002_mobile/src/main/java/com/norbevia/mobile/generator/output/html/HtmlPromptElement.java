/*
 * Turns one report prompt into HTML by filling a Groovy template whose file name comes from the
 * prompt. On any pass other than 0, generateProgram builds that name from the prompt tag plus its
 * multi-select and range suffixes, and asks isSupportedPromptType whether the name is allowed. It
 * then binds the prompt, an XMLHelper and a label flag, and prints the filled template to the
 * output stream.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a container class for a html prompt element
 *
 */
public class HtmlPromptElement extends HtmlElement
{
	private static final Class CLASS = HtmlPromptElement.class;

	private Prompt	prompt;
	/**
	 * Checked only when the generator limits inline prompts. Entries are compared with the
	 * suffixed name before .html is added, so PTree_Range is not matched.
	 */
	private String[] invalidPrompts = {"PDataSource", "PSearchAndSelect", "PSearchAndSelect_MultiSelect", "PTree", "PTree_MultiSelect"};
	private final List<String> INVALID_INLINE_PROMPT_FILES;

	public HtmlPromptElement(Document page, IElement parent, Prompt prompt)
	{
		super(page, 17, parent);
		this.prompt = prompt;

		INVALID_INLINE_PROMPT_FILES = Arrays.asList(invalidPrompts);
	}

	@Override
	public Prompt getPrompt()
	{
		return prompt;
	}

	@Override
	public void generateProgram(IGenerator generator, PrintStream out)
	{
		int pass = generator.getPass();

		// nothing is generated on the first pass
		if (pass != 0)
		{
			VM.log(CLASS, 0, "Generating html prompt: " + prompt);

			IElement pageEl = document.getPageElement();

			// The cast sits outside the try block, so a generator of another type here throws
			// ClassCastException to the caller instead of being logged.
			HtmlGenerator htmlGenerator = (HtmlGenerator) generator;

			SimpleTemplateEngine templateEngine = htmlGenerator.getTemplateEngine();

			if(null != templateEngine)
			try
			{
				String filename = prompt.getTag();

				if (prompt.isMultiSelect())
				{
					filename += "_MultiSelect";
				}
				if (prompt.isRange())
				{
					// A multi-select range prompt with tag PTree gives PTree_MultiSelect_Range,
					// because the suffixes are always added in this order.
					filename += "_Range";
				}

				// if we're generating html prompts from inline prompts then we need to filter out prompts that
				// do not work when the labels aren't present
				if (isSupportedPromptType(htmlGenerator, filename))
				{
					filename += ".html";

					// loads file as groovy template
					File file = new File(filename);

					VM.log(CLASS, 0, "Loading template: " + filename);

					Template template = templateEngine.createTemplate(file);

					VM.log(CLASS, 0, "Loaded template: " + template);

					Map binding = new HashMap();

					XMLHelper xmlhelper = new XMLHelper();

					binding.put("prompt", prompt);
					binding.put("xmlhelper", xmlhelper);

					// does it have a label

					if ((null != pageEl.getID()) && (pageEl.getID().equals("defaultPromptPage")))
					{
						binding.put("label", Boolean.FALSE);
					}
					else
					{
						binding.put("label", Boolean.TRUE);
					}

					// retrieves html from template
					out.print(template.make(binding).toString());
				}
			}
			catch (Exception e)
			{
				// Any failure, such as a missing template file, is logged and prints nothing,
				// because output is written only after the template has been filled.
				VM.log(CLASS, 3, "", e);
			}
		}
	}

	private boolean isSupportedPromptType(HtmlGenerator htmlGenerator, String promptName)
	{
		if (htmlGenerator.getLimitedInlinePrompts())
		{
			if (INVALID_INLINE_PROMPT_FILES.contains(promptName))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}
}
