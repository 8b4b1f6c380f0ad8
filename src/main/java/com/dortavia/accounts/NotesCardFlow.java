/*
 * Lays out card views either as a single column (stacked) or as wrapping rows, and supplies the
 * geometry used during drags. onMeasure measures the children and packs them into rows, which
 * onLayout then places, mirroring positions for right-to-left layouts. During a drag, nearestCard
 * and placement turn a pointer position in this view's coordinates into a target card and BEFORE,
 * AFTER or SWAP. showDrop stores that choice so dispatchDraw paints an outline or an insertion bar
 * over the children.
 */
package com.dortavia.accounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NotesCardFlow extends ViewGroup {

	enum Placement { BEFORE, AFTER, SWAP }

	/**
	 * Row width includes the gaps between its cards; its height is that of its tallest card.
	 */
	private static final class Row {
		final List<View> cards = new ArrayList<>();
		int width;
		int height;
	}

	private final int gap;
	private final boolean stacked;
	private final float density;
	private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

	private View dropCard;
	private Placement dropPlacement;
	/**
	 * Filled by onMeasure and read by onLayout, so layout uses the rows from the latest measure
	 * pass.
	 */
	private List<Row> measuredRows = Collections.emptyList();

	NotesCardFlow(Context context, int gapPx, int dropColor) {
		this(context, gapPx, dropColor, false);
	}

	NotesCardFlow(Context context, int gapPx, int dropColor, boolean stackedFlow) {
		super(context);
		gap = gapPx;
		stacked = stackedFlow;
		density = getResources().getDisplayMetrics().density;
		marker.setColor(dropColor);
	}

	/**
	 * Only children tagged with a String id count. Distance is the squared distance from the point
	 * to the card's rectangle and is zero inside it; e.g. a card spanning 100 to 200 gives dx 50
	 * at x 50 and 0 at x 150. Ties keep the earlier child, and the result is null when no card
	 * qualifies.
	 */
	View nearestCard(float x, float y) {
		View best = null;
		float bestDistance = Float.POSITIVE_INFINITY;
		for (int child = 0; child < getChildCount(); child++) {
			View candidate = getChildAt(child);
			if (!(candidate.getTag() instanceof String)) continue;
			float dx = Math.max(0, Math.max(candidate.getLeft() - x, x - candidate.getRight()));
			float dy = Math.max(0, Math.max(candidate.getTop() - y, y - candidate.getBottom()));
			float distance = dx * dx + dy * dy;
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Above the card means BEFORE and below means AFTER. Within its height, a stacked flow splits
	 * at the vertical middle. Otherwise the horizontal fraction, flipped for RTL, decides: on a
	 * 200px card at left 0, x 30 gives .15 (BEFORE), x 100 gives .5 (SWAP) and x 170 gives .85
	 * (AFTER). A null card yields BEFORE.
	 */
	Placement placement(View card, float x, float y) {
		if (card == null || y < card.getTop()) return Placement.BEFORE;
		if (y > card.getBottom()) return Placement.AFTER;
		if (stacked) return y < (card.getTop() + card.getBottom()) / 2f ? Placement.BEFORE : Placement.AFTER;
		float horizontal = (x - card.getLeft()) / Math.max(1, card.getWidth());
		if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) horizontal = 1f - horizontal;
		if (horizontal < .23f) return Placement.BEFORE;
		if (horizontal > .77f) return Placement.AFTER;
		return Placement.SWAP;
	}

	void showDrop(View card, Placement placement) {
		// Skips the repaint when nothing changed, since the drag code calls this on every pointer
		// move.
		if (dropCard == card && dropPlacement == placement) return;
		dropCard = card;
		dropPlacement = placement;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Markers are drawn after the children so they appear on top.
		super.dispatchDraw(canvas);
		if (dropPlacement == null) return;
		// A null card with a placement means the whole flow is the target and is outlined at its
		// bounds; SWAP outlines the target card. The outline is inset by 1dp on each side.
		if (dropCard == null || dropPlacement == Placement.SWAP) {
			marker.setStyle(Paint.Style.STROKE);
			marker.setStrokeWidth(1.8f * density);
			float left = dropCard == null ? 0 : dropCard.getLeft();
			float top = dropCard == null ? 0 : dropCard.getTop();
			float right = dropCard == null ? getWidth() : dropCard.getRight();
			float bottom = dropCard == null ? getHeight() : dropCard.getBottom();
			canvas.drawRoundRect(left + density, top + density, right - density, bottom - density,
					14f * density, 14f * density, marker);
			return;
		}
		marker.setStyle(Paint.Style.FILL);
		// Stacked flows show a 2dp horizontal bar at the card's top or bottom edge, spanning
		// nearly the full width.
		if (stacked) {
			float y = dropPlacement == Placement.BEFORE ? dropCard.getTop() + density : dropCard.getBottom() - density;
			canvas.drawRoundRect(3f * density, y - density, getWidth() - 3f * density, y + density,
					density, density, marker);
			return;
		}
		// BEFORE maps to the left edge in left-to-right layouts and to the right edge in RTL. The
		// bar sits in the middle of the gap and is clamped to stay 2dp inside the flow.
		boolean leftEdge = (dropPlacement == Placement.BEFORE) != (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
		float x = leftEdge ? Math.max(2f * density, dropCard.getLeft() - gap * .5f) : Math.min(getWidth() - 2f * density, dropCard.getRight() + gap * .5f);
		canvas.drawRoundRect(x - 1.5f * density, dropCard.getTop() + 5f * density,
				x + 1.5f * density, dropCard.getBottom() - 5f * density, 2f * density, 2f * density, marker);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// With an unspecified width, the flow sizes itself from its children, adding onto the
		// spec's size: the widest child when stacked, otherwise one row of all children with gaps.
		// E.g. with size 0, widths 100 and 80 and gap 8 give 196, trimmed to 188 by removing the
		// trailing gap.
		boolean unconstrained = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED;
		int width = MeasureSpec.getSize(widthSpec);
		// Stacked children are forced to the full width; wrapping children may take up to it.
		if (!unconstrained) widthSpec = MeasureSpec.makeMeasureSpec(width, stacked ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		// Height is unconstrained so every child reports its natural height.
		int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int child = 0; child < getChildCount(); child++) {
			View view = getChildAt(child);
			if (view.getVisibility() == GONE) continue;
			view.measure(widthSpec, childHeight);
			if (unconstrained) width = stacked ? Math.max(width, view.getMeasuredWidth()) : width + view.getMeasuredWidth() + gap;
		}
		if (unconstrained && !stacked) width = Math.max(0, width - gap);
		measuredRows = packCards(width);
		int height = 0;
		for (Row row : measuredRows) height += row.height + gap;
		// Each row contributes its height plus a gap, and the last gap is removed. The result
		// respects the minimum height and the parent's height spec.
		setMeasuredDimension(width, resolveSize(Math.max(getSuggestedMinimumHeight(), height - gap), heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int containerWidth = right - left;
		boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		int y = 0;
		for (Row row : measuredRows) {
			int x = 0;
			for (View view : row.cards) {
				int cardWidth = view.getMeasuredWidth();
				// x advances from the start edge and is mirrored in RTL, so the first card sits at
				// the right. Cards are top-aligned within a row.
				int cardLeft = rtl ? containerWidth - x - cardWidth : x;
				view.layout(cardLeft, y, cardLeft + cardWidth, y + view.getMeasuredHeight());
				x += cardWidth + gap;
			}
			y += row.height + gap;
		}
	}

	/**
	 * First fit: each card goes into the earliest existing row that still has room for it plus a
	 * gap, so a later, narrow card can join an earlier row. Stacked flows put every card in its
	 * own row, and a card wider than the container always gets a new row.
	 */
	private List<Row> packCards(int containerWidth) {
		List<Row> rows = new ArrayList<>();
		for (int child = 0; child < getChildCount(); child++) {
			View view = getChildAt(child);
			if (view.getVisibility() == GONE) continue;
			Row target = null;
			if (!stacked) for (Row row : rows) {
				if (row.width + gap + view.getMeasuredWidth() <= containerWidth) {
					target = row;
					break;
				}
			}
			if (target == null) {
				target = new Row();
				rows.add(target);
			} else {
				// Every existing row already holds a card, so joining one always adds a gap first.
				target.width += gap;
			}
			target.cards.add(view);
			target.width += view.getMeasuredWidth();
			target.height = Math.max(target.height, view.getMeasuredHeight());
		}
		return rows;
	}
}
