/*
 * Builds a bottom-anchored control panel inside a caller-supplied RelativeLayout: a background
 * image plus a pager of three swipeable pages of rotary dials, each with image labels and a marker
 * popup, along with an effect selector button and four variation buttons. All the work happens in
 * the static create method. It sizes the root from panelHeight and layoutHeight, chooses a compact
 * layout for screens nearer 4:3 than 16:9, and stores design-unit dimensions in private fields. It
 * then places every view by absolute margins, converting units with PanelBase.scaleToPixels. Every
 * page lines its controls up on five evenly spaced column slots around the page centre, and the
 * interactive views are kept in public fields for other code to reach.
 */
package com.soltarix.android.grandpianofree.panel;

import android.view.Gravity;
import android.widget.RelativeLayout;

import com.soltarix.android.grandpianofree.widget.ControlListener;
import com.soltarix.android.grandpianofree.widget.GPControlButton;
import com.soltarix.android.grandpianofree.widget.ImageControl;
import com.soltarix.android.grandpianofree.widget.KnobView;
import com.soltarix.android.grandpianofree.widget.MidiAssignPopup;
import com.soltarix.android.grandpianofree.widget.SwipeablePager;
import com.soltarix.android.grandpianofree.widget.VariationButton;
import com.soltarix.android.utils.ScreenScaler;
import com.soltarix.android.ilectricfree.R;

/**
 * Only create fills the fields. An instance made with the default constructor has every view null
 * and every dimension zero, so layoutHeight would return just the 65-unit band.
 */
public final class ElectricEditPanel extends PanelBase
{
	/**
	 * This is the caller's container reused as the panel root, not a new layout; create replaces
	 * its id and its layout params.
	 */
	public RelativeLayout root;
	/**
	 * Width is the scaled short screen side and height is layoutHeight(), pinned to the parent's
	 * bottom; the same params object is the one set on root.
	 */
	public RelativeLayout.LayoutParams rootParams;
	public ControlListener listener;
	/**
	 * Holds three pages, in the order addPage is called: dials 0 to 4, then 5, 6, 8 and 9 with the
	 * effect selector, then 10 to 12 with the variation buttons.
	 */
	public SwipeablePager knobSection;
	public RelativeLayout backgroundPanel;
	/**
	 * Each dial's number matches the index passed to its KnobView. There is no dial 7: the middle
	 * slot of the second page holds effectButton instead.
	 */
	public KnobView knobDial0, knobDial1, knobDial2, knobDial3, knobDial4, knobDial5, knobDial6, knobDial8, knobDial9;
	public KnobView knobDial10, knobDial11, knobDial12;
	public VariationButton variationA, variationB, variationC, variationD;
	public GPControlButton effectButton;
	/**
	 * Each marker is built with the same index as its dial and positioned at that dial's
	 * horizontal centre, so marker N always belongs to knobDial N.
	 */
	public MidiAssignPopup knobMarker0, knobMarker1, knobMarker2, knobMarker3, knobMarker4, knobMarker5, knobMarker6, knobMarker8, knobMarker9, knobMarker10, knobMarker11, knobMarker12;

	/**
	 * Assigned to root as its view id. It is public and non-final, so changing it before create
	 * changes the id given to every later panel.
	 */
	public static int panelId = 12345;

	/**
	 * Requires ScreenScaler.instance to be initialized and container to be non-null, because both
	 * are used at once. container is kept as root, and its size and bottom alignment are
	 * overwritten here. listener is passed on to the effect selector.
	 */
	public static ElectricEditPanel create (RelativeLayout container, ControlListener listener, float scale)
	{
		// Fields are filled in dependency order: panelHeight must be set before layoutHeight() is
		// read for rootParams, and context before any view is constructed with panel.context.
		ElectricEditPanel panel = new ElectricEditPanel();
		// Height of the visible panel in pixels. The base is the smaller of the two 324-unit
		// scalings, so it never exceeds either one. scale shrinks the panel linearly: at scale = 0
		// the height is base - s(46), and at scale = 1 it is s(56) - s(46) = s(10). With a screen
		// scale of 1: scale = 0 gives 324 - 46 = 278, scale = 0.5 gives 278 - (324 - 56) * 0.5 =
		// 144, and scale = 1 gives 10. A scale above 1 drives the height toward or below zero.
		panel.panelHeight = (int) (
			Math.min(PanelBase.scaleToPixels(324.0f), ScreenScaler.instance.toPixels(324.0f)) -
			PanelBase.scaleToPixels(46.0f) -
			(Math.min(PanelBase.scaleToPixels(324.0f), ScreenScaler.instance.toPixels(324.0f))*scale - PanelBase.scaleToPixels(56.0f)*scale));
		// Views created below take either this context or panel.root.getContext(); both come from
		// the same container.
		panel.context = container.getContext();
		panel.root = container;
		panel.root.setId(panelId);
		// Because layoutHeight() adds s(65), the root is 65 scaled units taller than
		// backgroundPanel, which is only panelHeight tall and bottom-aligned. The top band of the
		// root therefore has no background image.
		panel.rootParams = new RelativeLayout.LayoutParams(
			(int)ScreenScaler.instance.getShortSideScaled(),
			panel.layoutHeight());
		panel.rootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		panel.root.setLayoutParams(panel.rootParams);
		panel.listener = listener;

		// Screens closer to 4:3 than to 16:9 use the compact layout
		{
			// Worked cases: 1920x1080 gives 1.778, which is 0 from 16:9 and 0.444 from 4:3, so the
			// full layout is used. 1024x768 gives 1.333, so the layout is compact. 1280x800 gives
			// 1.6, which is 0.178 from 16:9 and 0.267 from 4:3, so it is not compact.
			ScreenScaler scaler = ScreenScaler.instance;
			int shortSide = scaler.realShortSide;
			int longSide = scaler.realLongSide;
			float aspectRatio = longSide * 1.0f / shortSide;
			float aspectDiff16 = Math.abs(aspectRatio - 16/9.0f);
			float aspectDiff43 = Math.abs(aspectRatio - 4/3.0f);
			// The comparison is strict, so a ratio exactly midway between 4:3 and 16:9 (about
			// 1.556) falls to the non-compact layout.
			panel.compactScreen = aspectDiff43 < aspectDiff16;
		}

		// Label dimensions
		float ratio = (panel.compactScreen ? 0.75f : 1.0f);
		// Labels are about 26.12 by 192.51 design units normally, and three quarters of that
		// (about 19.59 by 144.38) on compact screens. labelHeight also sets the height of the
		// variations strip on the third page.
		panel.labelHeight = ratio * 6790.0f / 260.0f;
		panel.labelWidth = ratio * 50052.0f / 260.0f;
		// gap is the vertical distance from the page top to the label row, and part of the knobTop
		// formula. It is unrelated to the local int gap used for horizontal column spacing further
		// down.
		panel.gap = (panel.compactScreen ? 10 : 5);

		// Knob dimensions
		panel.knobWidth = 128;
		panel.knobHeight = 138.0f;
		// This centres the 138-unit knob image in the part of a 194-unit row left below the label
		// and gap; it simplifies to (labelHeight + gap)/2 + 28. Full layout: (26.12 + 5)/2 + 28 ≈
		// 43.56. Compact: (19.59 + 10)/2 + 28 ≈ 42.79.
		panel.knobTop = panel.labelHeight + panel.gap +
			(194.f - panel.labelHeight - panel.gap)/2 - panel.knobHeight/2;
		// Top of the dial row in design units. The effect selector and compact variation buttons
		// are centred vertically against a 101.42-unit dial starting here.
		panel.controlTop = 55.5f;

		// Used only by the non-compact variation buttons; compact ones centre on the dial row
		// instead.
		panel.variationTop = panel.knobTop + (panel.compactScreen ? 15 : 10);

		// Added to root before knobSection, and RelativeLayout draws children in the order added,
		// so the pager's views draw over this background.
		panel.backgroundPanel = new RelativeLayout(panel.context);
		{
			panel.backgroundPanel.setId(1004);
			// Bottom-aligned and only panelHeight tall, so the background covers the lower part of
			// the root and leaves the top s(65) band empty.
			RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
				(int)ScreenScaler.instance.getShortSideScaled(),
				panel.panelHeight);
			lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			panel.backgroundPanel.setLayoutParams(lp0);
			panel.backgroundPanel.setBackgroundResource(R.drawable.electric_edit_panel_background);
			panel.root.addView(panel.backgroundPanel);
		}

		panel.knobSection = new SwipeablePager(panel.context);
		{
			{
				// The horizontal inset on each side, smaller on compact screens so the pages get
				// more width.
				int marginHorz = (panel.compactScreen ? 27 : 41);
				// The pager has a top margin of s(12) and no bottom rule, so it hangs from the
				// root's top. Its height equals layoutHeight(), the root's own height.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(int) ScreenScaler.instance.getShortSideScaled() - PanelBase.scaleToPixels(marginHorz * 1.0f) * 2,
					panel.panelHeight + PanelBase.scaleToPixels(65.0f));
				lp.setMargins(
					PanelBase.scaleToPixels(marginHorz*1.0f),
					PanelBase.scaleToPixels(12.0f),
					0, 0);
				panel.knobSection.setLayoutParams(lp);
			}

			// Declared again at block level so all three page blocks can use it. Its value is
			// identical to the inner one used for the pager.
			int marginHorz = (panel.compactScreen ? 27 : 41);
			{
				// Page width equals the pager width; every column calculation on the page measures
				// from this value.
				int width = (int) ScreenScaler.instance.getShortSideScaled() - PanelBase.scaleToPixels(marginHorz * 1.0f) * 2;
				// First page: five knob backgrounds, five labels and dials 0 to 4, all on the five
				// column slots.
				RelativeLayout layout0 = new RelativeLayout(panel.context);
				RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
					width,
					panel.panelHeight + PanelBase.scaleToPixels(65.0f));
				// The page is inset a further s(12) on the left beyond the pager margin.
				lp0.setMargins(PanelBase.scaleToPixels(marginHorz*1.0f) + PanelBase.scaleToPixels(12.0f), PanelBase.scaleToPixels(12.0f), 0, 0);
				layout0.setLayoutParams(lp0);

				// Splits the width left over after five knobs into five equal shares: four fall
				// between columns and the fifth is halved onto the two outer edges. Example: width
				// 600 px and knob 100 px give gap 20 and center 250, so the columns sit at 10,
				// 130, 250, 370 and 490 with 10 px to spare on each side. Integer division
				// truncates, so with width 603 gap is still 20. A width below five knob widths
				// makes gap negative and the columns overlap.
				int gap = (width - PanelBase.scaleToPixels((float)panel.knobWidth)*5)/5;
				// Left edge of the middle column. The other columns are this value plus or minus
				// multiples of (knob width + gap).
				int center = (width - PanelBase.scaleToPixels( (float)panel.knobWidth))/2;
				// knobs
				{
					// Every control top adds s(65), the same band that layoutHeight() adds on top
					// of panelHeight.
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					// Column -2, the leftmost. The blocks after it use -1, 0, +1 and +2 with the
					// same spacing.
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					// These are static background images. They are added before the dials so that
					// each KnobView draws on top of its background.
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*1 + gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*2 + gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				// Labels
				center = (width - PanelBase.scaleToPixels(panel.labelWidth))/2;

				{
					// Labels sit gap units below the 65-unit band, above the knob row. center was
					// just recomputed from labelWidth, so each label is centred on the same column
					// as its knob even though it is wider.
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					// Label columns step by knob width plus gap, the same spacing as the knobs, so
					// label centres line up with knob centres.
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_volume_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_low_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_midfreq_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*1 + gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_mid_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*2 + gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_hi_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				// Dials
				{
					// Dials start at controlTop rather than knobTop, so a dial is placed relative
					// to the larger background image behind it.
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					// This reassignment of center is the one the following dial blocks on this
					// page read. Moving it into a later block would shift dials 1 to 4 to the
					// wrong columns.
					center = (width - PanelBase.scaleToPixels(102.42f))/2;
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					panel.knobDial0 = new KnobView(panel.root.getContext(), 0);
					// Dials are square, 101.42 units per side, which is smaller than the 128 by
					// 138 knob background.
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial0.setLayoutParams(lp1);
					layout0.addView(panel.knobDial0);

					// The marker shares its dial's index and is added after the dial, so it draws
					// above it.
					panel.knobMarker0 = new MidiAssignPopup(panel.root.getContext(), 0);
					// The marker's position is the horizontal centre of the dial: its left edge
					// plus half the dial width.
					panel.knobMarker0.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker0);
				}

				{
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					panel.knobDial1 = new KnobView(panel.root.getContext(), 1);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial1.setLayoutParams(lp1);
					layout0.addView(panel.knobDial1);

					panel.knobMarker1 = new MidiAssignPopup(panel.root.getContext(), 1);
					panel.knobMarker1.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker1);
				}

				{
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					panel.knobDial2 = new KnobView(panel.root.getContext(), 2);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial2.setLayoutParams(lp1);
					layout0.addView(panel.knobDial2);

					panel.knobMarker2 = new MidiAssignPopup(panel.root.getContext(), 2);
					panel.knobMarker2.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker2);
				}

				{
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*1 + gap*1;
					panel.knobDial3 = new KnobView(panel.root.getContext(), 3);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial3.setLayoutParams(lp1);
					layout0.addView(panel.knobDial3);

					panel.knobMarker3 = new MidiAssignPopup(panel.root.getContext(), 3);
					panel.knobMarker3.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker3);
				}

				{
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*2 + gap*2;
					panel.knobDial4 = new KnobView(panel.root.getContext(), 4);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial4.setLayoutParams(lp1);
					layout0.addView(panel.knobDial4);

					panel.knobMarker4 = new MidiAssignPopup(panel.root.getContext(), 4);
					panel.knobMarker4.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker4);
				}

				// addPage order sets swipe order: this dial 0 to 4 page comes first.
				panel.knobSection.addPage(layout0);
			}


			{
				// Unlike the first page, this one is s(187) - 2·s(12) tall instead of panelHeight
				// + s(65). The controls still add the 65-unit offset to their tops.
				RelativeLayout layout0 = new RelativeLayout(panel.context);
				RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
					(int) ScreenScaler.instance.getShortSideScaled() - PanelBase.scaleToPixels(marginHorz * 1.0f) * 2,
					PanelBase.scaleToPixels(187.0f) - PanelBase.scaleToPixels(12.0f)*2);
				lp0.setMargins(PanelBase.scaleToPixels(marginHorz*1.0f) + PanelBase.scaleToPixels(12.0f), PanelBase.scaleToPixels(12.0f), 0, 0);
				layout0.setLayoutParams(lp0);

				int width = (int) ScreenScaler.instance.getShortSideScaled() - PanelBase.scaleToPixels(marginHorz * 1.0f) * 2;
				// Spacing and the centre column are recomputed the same way as on the first page,
				// so the columns line up across pages.
				int gap = (width - PanelBase.scaleToPixels((float)panel.knobWidth)*5)/5;
				int center = (width - PanelBase.scaleToPixels( (float)panel.knobWidth))/2;
				// knobs
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				{
					// Column 0 has no knob background on this page; the effect selector occupies
					// the middle slot. Only columns ±1 and ±2 get backgrounds here.
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*1 + gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*2 + gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				// Labels
				center = (width - PanelBase.scaleToPixels(panel.labelWidth))/2;

				{
					// All five label columns are filled, including the middle one, so the middle
					// label sits above the effect selector.
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_reverb_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_overdrive_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_modtype_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*1 + gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_speed_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*2 + gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_depth_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				// Dials
				{
					// center is set here for the dial row, and the blocks for dials 6, 8 and 9
					// read this value. The selector uses its own left and does not depend on it.
					center = (width - PanelBase.scaleToPixels(102.42f))/2;
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					// Index 5 starts this page's dials. Indices continue 6, 8, 9 because the
					// middle slot has no dial.
					panel.knobDial5 = new KnobView(panel.root.getContext(), 5);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial5.setLayoutParams(lp1);
					layout0.addView(panel.knobDial5);
					panel.knobMarker5 = new MidiAssignPopup(panel.root.getContext(), 5);
					panel.knobMarker5.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker5);
				}

				{
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					panel.knobDial6 = new KnobView(panel.root.getContext(), 6);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial6.setLayoutParams(lp1);
					layout0.addView(panel.knobDial6);
					panel.knobMarker6 = new MidiAssignPopup(panel.root.getContext(), 6);
					panel.knobMarker6.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker6);
				}

				// Selector
				{
					// The selector is centred in the page width on its own size, independent of
					// the column grid.
					int left = (width - PanelBase.scaleToPixels(166.17f))/2;
					panel.effectButton = new GPControlButton(panel.root.getContext());
					// The label is centred inside the button because its layout params make it
					// fill the whole button.
					panel.effectButton.getLabel().setGravity(Gravity.CENTER);
					// The text fills the whole button and is centered by the CENTER gravity.
					panel.effectButton.getLabel().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					// TextView.setTextSize(float) takes scaled-pixel units, so the 30-unit size is
					// first converted with scaleToFloat.
					panel.effectButton.getLabel().setTextSize(PanelBase.scaleToFloat(30));
					// ARGB 0xffffffff is fully opaque white.
					panel.effectButton.getLabel().setTextColor(0xffffffff);
					panel.effectButton.setFaceImage(R.drawable.electric_edit_effect_selector, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						PanelBase.scaleToPixels(166.17f),
						PanelBase.scaleToPixels(60.85f));
					// 20.285 is half of 101.42 - 60.85, so the 60.85-unit button is vertically
					// centred on the 101.42-unit dial row.
					lp1.setMargins(left, PanelBase.scaleToPixels(20.285f) + PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f), 0, 0);
					panel.effectButton.setLayoutParams(lp1);
					panel.effectButton.setListener(panel.listener);
					layout0.addView(panel.effectButton);
				}

				{
					// This reads the center set at the dial 5 block, placing dial 8 on column +1.
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*1 + gap*1;
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					panel.knobDial8 = new KnobView(panel.root.getContext(), 8);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial8.setLayoutParams(lp1);
					layout0.addView(panel.knobDial8);
					panel.knobMarker8 = new MidiAssignPopup(panel.root.getContext(), 8);
					panel.knobMarker8.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker8);
				}
				{
					// Column +2 uses the same center and gap as the other dials on this page.
					int left = center + PanelBase.scaleToPixels( (float)panel.knobWidth)*2 + gap*2;
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					panel.knobDial9 = new KnobView(panel.root.getContext(), 9);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial9.setLayoutParams(lp1);
					layout0.addView(panel.knobDial9);
					panel.knobMarker9 = new MidiAssignPopup(panel.root.getContext(), 9);
					panel.knobMarker9.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker9);
				}

				// Second page in swipe order.
				panel.knobSection.addPage(layout0);
			}


			{
				// Third page: three columns on the left for dials 10 to 12. The right-hand two
				// columns are used for the variation buttons instead of dials.
				RelativeLayout layout0 = new RelativeLayout(panel.context);
				RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
					(int) ScreenScaler.instance.getShortSideScaled() - PanelBase.scaleToPixels(marginHorz * 1.0f) * 2,
					PanelBase.scaleToPixels(187.0f) - PanelBase.scaleToPixels(12.0f)*2);
				lp0.setMargins(PanelBase.scaleToPixels(marginHorz*1.0f) + PanelBase.scaleToPixels(12.0f), PanelBase.scaleToPixels(12.0f), 0, 0);
				layout0.setLayoutParams(lp0);

				int width = (int) ScreenScaler.instance.getShortSideScaled() - PanelBase.scaleToPixels(marginHorz * 1.0f) * 2;
				int gap = (width - PanelBase.scaleToPixels((float)panel.knobWidth)*5)/5;
				int center = (width - PanelBase.scaleToPixels( (float)panel.knobWidth))/2;
				// knobs
				{
					// Only columns -2, -1 and 0 get knob backgrounds; columns +1 and +2 are left
					// for the variation area.
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels(panel.knobTop) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_background_knob, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float)panel.knobWidth), PanelBase.scaleToPixels(panel.knobHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				// Labels
				center = (width - PanelBase.scaleToPixels(panel.labelWidth))/2;
				{
					// Three labels, one above each dial column; the variation area gets its own
					// strip image further down.
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_transpose_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_tuning_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}
				{
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_release_label, 0);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(panel.labelWidth), PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}

				// Dials
				{
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					// Unlike the other pages, center here is taken from the exact 101.42 dial
					// width. The dial blocks after it and the variation layout below both read it.
					center = (width - PanelBase.scaleToPixels(101.42f))/2;
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*2 - gap*2;
					panel.knobDial10 = new KnobView(panel.root.getContext(), 10);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial10.setLayoutParams(lp1);
					layout0.addView(panel.knobDial10);
					panel.knobMarker10 = new MidiAssignPopup(panel.root.getContext(), 10);
					panel.knobMarker10.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker10);

				}
				{
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*1 - gap*1;
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					panel.knobDial11 = new KnobView(panel.root.getContext(), 11);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial11.setLayoutParams(lp1);
					layout0.addView(panel.knobDial11);
					panel.knobMarker11 = new MidiAssignPopup(panel.root.getContext(), 11);
					panel.knobMarker11.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker11);
				}
				{
					int left = center - PanelBase.scaleToPixels( (float)panel.knobWidth)*0 - gap*0;
					int top = PanelBase.scaleToPixels(panel.controlTop) + PanelBase.scaleToPixels(65.0f);
					// Dial 12 takes the middle column. The variation buttons begin one knob width
					// to the right of this column's left edge.
					panel.knobDial12 = new KnobView(panel.root.getContext(), 12);
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels(101.42f), PanelBase.scaleToPixels(101.42f));
					lp1.setMargins(left, top, 0, 0);
					panel.knobDial12.setLayoutParams(lp1);
					layout0.addView(panel.knobDial12);
					panel.knobMarker12 = new MidiAssignPopup(panel.root.getContext(), 12);
					panel.knobMarker12.setPosition(left + PanelBase.scaleToPixels(101.42f)/2);
					layout0.addView(panel.knobMarker12);

				}

				// The variation area spans columns +1 and +2: two knob widths plus three gaps.
				int variationSpace = PanelBase.scaleToPixels((float) panel.knobWidth);
				// Example with unit scale, knob width 128 and gap 32: 2·128 + 3·32 = 352 pixels.
				int variationWidth = variationSpace * 2 + gap * 3;
				// Display buttons are 82 by 90 units normally and 61 by 67 on compact screens.
				int displayWidth = (!panel.compactScreen ? 82 : 61);
				int displayHeight = (!panel.compactScreen ? 90 : 67);
				// Four displays use up four widths, and the rest is divided by five. Continuing
				// the example: (352 - 4·82)/5 = 24/5 = 4 by integer division, so the displays
				// start at offsets 0, 86, 172 and 258 and end at 340, leaving 12 pixels unused. If
				// the displays are wider than the area, gapDisplay turns negative and they
				// overlap.
				int gapDisplay = (variationWidth - PanelBase.scaleToPixels((float) displayWidth) * 4)/5;

				// This moves center from dial 12's left edge to one knob width further right,
				// which becomes the left edge of variation A.
				center = PanelBase.scaleToPixels((float)panel.knobWidth) + center;

				{
					// Variation A starts exactly at the shifted center; B, C and D step by
					// displayWidth + gapDisplay.
					int left = center;
					// Compact: the display is centred on the dial row, offset (101.42 - 67)/2 ≈
					// 17.21 units below controlTop. Otherwise it sits at variationTop, 10 units
					// below knobTop. All four variation blocks use the same expression, so the
					// buttons share one row.
					int top = (panel.compactScreen ? PanelBase.scaleToPixels(panel.controlTop + 65.0f) + PanelBase.scaleToPixels((101.42f - displayHeight)/2.0f) : PanelBase.scaleToPixels(panel.variationTop) + PanelBase.scaleToPixels(65.0f));
					panel.variationA = new VariationButton(panel.root.getContext());
					// Index 0 to 3 maps A to D, one for each button.
					panel.variationA.setVariationIndex(0);
					// Three faces per button, in slots 0, 1 and 2: the empty, edit and full
					// images. The three state images for each button are set the same way.
					panel.variationA.setFaceImage(R.drawable.electric_loaded_instrument_variation_a_empty, 0);
					panel.variationA.setFaceImage(R.drawable.electric_loaded_instrument_variation_a_edit, 1);
					panel.variationA.setFaceImage(R.drawable.electric_loaded_instrument_variation_a_full, 2);

					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						PanelBase.scaleToPixels((float) displayWidth),
						PanelBase.scaleToPixels((float) displayHeight));
					lp1.setMargins(left, top, 0, 0);
					panel.variationA.setLayoutParams(lp1);
					layout0.addView(panel.variationA);
				}
				{
					// One display width plus one gapDisplay to the right of A.
					int left = center + gapDisplay + PanelBase.scaleToPixels((float) displayWidth);
					int top = (panel.compactScreen ? PanelBase.scaleToPixels(panel.controlTop + 65.0f) + PanelBase.scaleToPixels((101.42f - displayHeight)/2.0f) : PanelBase.scaleToPixels(panel.variationTop) + PanelBase.scaleToPixels(65.0f));
					panel.variationB = new VariationButton(panel.root.getContext());
					panel.variationB.setVariationIndex(1);
					panel.variationB.setFaceImage(R.drawable.electric_loaded_instrument_variation_b_empty, 0);
					panel.variationB.setFaceImage(R.drawable.electric_loaded_instrument_variation_b_edit, 1);
					panel.variationB.setFaceImage(R.drawable.electric_loaded_instrument_variation_b_full, 2);

					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						PanelBase.scaleToPixels((float) displayWidth),
						PanelBase.scaleToPixels((float) displayHeight));
					lp1.setMargins(left, top, 0, 0);
					panel.variationB.setLayoutParams(lp1);
					layout0.addView(panel.variationB);
				}
				{
					// Two display widths and two gaps from the start of the area.
					int left = center + gapDisplay * 2 + PanelBase.scaleToPixels((float) displayWidth) * 2;
					int top = (panel.compactScreen ? PanelBase.scaleToPixels(panel.controlTop + 65.0f) + PanelBase.scaleToPixels((101.42f - displayHeight)/2.0f) : PanelBase.scaleToPixels(panel.variationTop) + PanelBase.scaleToPixels(65.0f));
					panel.variationC = new VariationButton(panel.root.getContext());
					panel.variationC.setVariationIndex(2);
					panel.variationC.setFaceImage(R.drawable.electric_loaded_instrument_variation_c_empty, 0);
					panel.variationC.setFaceImage(R.drawable.electric_loaded_instrument_variation_c_edit, 1);
					panel.variationC.setFaceImage(R.drawable.electric_loaded_instrument_variation_c_full, 2);

					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						PanelBase.scaleToPixels((float) displayWidth),
						PanelBase.scaleToPixels((float) displayHeight));
					lp1.setMargins(left, top, 0, 0);
					panel.variationC.setLayoutParams(lp1);
					layout0.addView(panel.variationC);
				}
				{
					// Three widths and three gaps, so D ends at center + 4·displayWidth +
					// 3·gapDisplay.
					int left = center + gapDisplay * 3 + PanelBase.scaleToPixels((float) displayWidth) * 3;
					int top = (panel.compactScreen ? PanelBase.scaleToPixels(panel.controlTop + 65.0f) + PanelBase.scaleToPixels((101.42f - displayHeight)/2.0f) : PanelBase.scaleToPixels(panel.variationTop) + PanelBase.scaleToPixels(65.0f));
					panel.variationD = new VariationButton(panel.root.getContext());
					panel.variationD.setVariationIndex(3);
					panel.variationD.setFaceImage(R.drawable.electric_loaded_instrument_variation_d_empty, 0);
					panel.variationD.setFaceImage(R.drawable.electric_loaded_instrument_variation_d_edit, 1);
					panel.variationD.setFaceImage(R.drawable.electric_loaded_instrument_variation_d_full, 2);

					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						PanelBase.scaleToPixels((float) displayWidth),
						PanelBase.scaleToPixels((float) displayHeight));
					lp1.setMargins(left, top, 0, 0);
					panel.variationD.setLayoutParams(lp1);
					layout0.addView(panel.variationD);
				}

				{
					// This strip sits at the label row height and starts at the same left edge as
					// variation A.
					int left = center;
					int top = PanelBase.scaleToPixels((float)panel.gap) + PanelBase.scaleToPixels(65.0f);
					ImageControl knob1 = new ImageControl(panel.root.getContext());
					knob1.setFaceImage(R.drawable.electric_loaded_instrument_variations_background, 0);
					// Its width, 4·displayWidth + 3·gapDisplay, exactly matches the span from A's
					// left edge to D's right edge, so the strip covers the four buttons like a
					// shared label.
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(PanelBase.scaleToPixels((float) displayWidth) * 4 + gapDisplay * 3, PanelBase.scaleToPixels(panel.labelHeight));
					lp1.setMargins(left, top, 0, 0);
					knob1.setLayoutParams(lp1);
					layout0.addView(knob1);
				}


				// Third and last page in swipe order.
				panel.knobSection.addPage(layout0);
			}

			// The pager goes into root after backgroundPanel, so all pages draw above the
			// background image.
			panel.root.addView(panel.knobSection);
		}


		// The returned panel's public fields hold the views; the container passed in is already
		// filled and sized.
		return panel;
	}

	/**
	 * Gives the root and pager height: the visible panel plus the extra 65-unit band used as the
	 * top offset of every control. It reads panelHeight, so before create sets it the result is
	 * just s(65).
	 */
	public final int layoutHeight ()
	{
		return panelHeight + PanelBase.scaleToPixels(65.0f);
	}

	/**
	 * Label size in design units, 0.75 times the full size on compact screens. It is converted
	 * with scaleToPixels each time it is used.
	 */
	private float labelWidth;
	private float labelHeight;
	/**
	 * Vertical offset of labels from the page top in design units: 10 when compact, otherwise 5.
	 */
	private int gap;
	/**
	 * Knob column width and background width, 128 design units. The horizontal spacing of every
	 * column on all three pages depends on it.
	 */
	private int knobWidth;
	private float knobHeight;
	/**
	 * Derived tops in design units. knobTop depends on labelHeight and gap, and variationTop
	 * depends on knobTop, so they must be computed in that order.
	 */
	private float knobTop;
	private float variationTop;
	private float controlTop;
	/**
	 * Pixel height of the background panel, set once by the formula at the start of create;
	 * layoutHeight adds s(65) to it.
	 */
	private int panelHeight;
	/**
	 * True when the real screen aspect ratio is nearer 4:3 than 16:9. It switches label scale,
	 * gap, side margins, variation size and variation placement.
	 */
	private boolean compactScreen;
}
