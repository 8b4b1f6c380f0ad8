/*
 * Runs drag-and-drop reordering of note cards inside a scrolling viewport: start begins a platform
 * drag with this object as local state, and the viewport's drag listener sends every event to
 * handle. Registered groups pair a visible frame with a NotesCardFlow. On each move, locate
 * hit-tests the groups and asks that flow for the nearest card and placement, and mark keeps at
 * most one flow showing a drop marker. A drop hands card, target and group ids to the Move
 * callback, and the drag's end restores the dragged view and runs ended. Near the top or bottom
 * edge the viewport auto-scrolls frame by frame.
 */
package com.dortavia.accounts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

final class NotesCardDrag {

	interface Move {
		boolean apply(String cardId, String targetId, String parentId, NotesCardFlow.Placement placement);
	}

	private final ScrollView viewport;
	private final float density;
	private final Move move;
	private final Runnable ended;
	private final List<Group> groups = new ArrayList<>();
	private final Rect visible = new Rect();
	private final int[] location = new int[2];
	/**
	 * Kept as one instance so removeCallbacks in stopScrolling can find the exact Runnable that
	 * postOnAnimation queued.
	 */
	private final Runnable scrollEdge = this::scrollEdge;
	private View dragged;
	private Group group;
	private View target;
	private NotesCardFlow.Placement placement;
	private float x;
	private float y;
	/**
	 * True when the drag started from a selection; such drags may only land in groups with a
	 * non-null project, and never on the dragged card itself.
	 */
	private boolean projectSelection;

	NotesCardDrag(ScrollView viewport, Move move, Runnable ended) {
		this.viewport = viewport;
		this.move = move;
		this.ended = ended;
		density = viewport.getResources().getDisplayMetrics().density;
		viewport.setOnDragListener((view, event) -> handle(event));
	}

	void resetGroups() {
		groups.clear();
	}

	void addGroup(View frame, NotesCardFlow flow, String parentId) {
		groups.add(new Group(frame, flow, parentId));
	}

	boolean active() {
		return dragged != null;
	}

	boolean start(View view) {
		return start(view, 0, 0, 0);
	}

	/**
	 * A selectedCount above 1 draws a stacked shadow with a count badge, and any positive count
	 * sets projectSelection. A second drag is refused while one is active. If the platform refuses
	 * to start, the state is rolled back so active() stays false.
	 */
	boolean start(View view, int selectedCount, int accent, int onAccent) {
		if (dragged != null) return false;
		dragged = view;
		projectSelection = selectedCount > 0;
		View.DragShadowBuilder shadow = selectedCount > 1 ? new SelectionShadow(view, selectedCount, accent, onAccent, density) : new View.DragShadowBuilder(view);
		// Passing this as local state lets handle ignore drags that did not start here.
		if (!view.startDragAndDrop(null, shadow, this, 0)) {
			dragged = null;
			projectSelection = false;
			return false;
		}
		view.setAlpha(.36f);
		return true;
	}

	private boolean handle(DragEvent event) {
		// Rejecting foreign drags here makes the viewport decline them. The trailing return true
		// accepts the remaining actions, including the start event, which keeps location and drop
		// events coming.
		if (event.getLocalState() != this || dragged == null) return false;
		switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_LOCATION -> {
				// Any pending edge-scroll frame is cancelled first so at most one is queued;
				// scrollEdge then re-arms it from the fresh pointer position.
				stopScrolling();
				locate(event.getX(), event.getY());
				scrollEdge();
				return true;
			}
			case DragEvent.ACTION_DRAG_EXITED -> {
				stopScrolling();
				mark(null, null, null);
				return true;
			}
			case DragEvent.ACTION_DROP -> {
				stopScrolling();
				locate(event.getX(), event.getY());
				// With no group under the pointer, the drop is refused. A null target id means the
				// drop landed on empty space in a group.
				return group != null && move.apply((String) dragged.getTag(), target != null ? (String) target.getTag() : null, group.project, placement);
			}
			case DragEvent.ACTION_DRAG_ENDED -> {
				clear();
				ended.run();
				return true;
			}
		}
		return true;
	}

	/**
	 * Two origins are needed: getGlobalVisibleRect reports window coordinates for the hit test,
	 * while the flow's screen position turns the pointer into coordinates relative to the flow,
	 * matching its children's bounds.
	 */
	private void locate(float localX, float localY) {
		x = localX;
		y = localY;
		viewport.getLocationOnScreen(location);
		int screenX = Math.round(location[0] + localX);
		int screenY = Math.round(location[1] + localY);
		viewport.getLocationInWindow(location);
		int windowX = Math.round(location[0] + localX);
		int windowY = Math.round(location[1] + localY);
		for (Group current : groups) {
			if (projectSelection && current.project == null) continue;
			if (!current.frame.getGlobalVisibleRect(visible)) continue;
			if (!visible.contains(windowX, windowY)) continue;
			current.flow.getLocationOnScreen(location);
			float relativeX = screenX - location[0];
			float relativeY = screenY - location[1];
			View best = current.flow.nearestCard(relativeX, relativeY);
			// For a selection drag, hovering over the dragged card becomes a whole-group target: a
			// null card, which placement maps to BEFORE. For a single-card drag, hovering over
			// itself, or over a group with no project and no card, stops the search and clears the
			// marker.
			if (projectSelection && best == dragged) best = null;
			if (best == dragged || (best == null && current.project == null)) break;
			mark(current, best, current.flow.placement(best, relativeX, relativeY));
			return;
		}
		mark(null, null, null);
	}

	private void mark(Group active, View card, NotesCardFlow.Placement position) {
		// Clears the marker in the previously active flow when the pointer moves to another group
		// or off all groups.
		if (group != null && group != active) group.flow.showDrop(null, null);
		group = active;
		target = card;
		placement = position;
		if (active != null) active.flow.showDrop(card, position);
	}

	private void scrollEdge() {
		if (dragged == null) return;
		// The edge band is 50dp tall but at most a fifth of the viewport, and each frame scrolls
		// by 23% of how far the pointer is inside the band. E.g. density 2 and height 1000 give an
		// edge of 100: y 40 gives distance -60 and scrolls up by 14, while y 950 gives distance 50
		// and scrolls down by 12.
		float edge = Math.min(50f * density, viewport.getHeight() * .2f);
		float distance = y < edge ? y - edge : Math.max(0f, y - viewport.getHeight() + edge);
		int amount = Math.round(distance * .23f);
		if (amount != 0 && viewport.canScrollVertically(Integer.signum(amount))) {
			viewport.scrollBy(0, amount);
			// Scrolling moves content under a stationary pointer, so the target is recomputed from
			// the last pointer position before the next frame is queued.
			locate(x, y);
			viewport.postOnAnimation(scrollEdge);
		}
	}

	private void stopScrolling() {
		viewport.removeCallbacks(scrollEdge);
	}

	/**
	 * Aborts from outside; clear drops the state at once rather than waiting for the platform's
	 * end event.
	 */
	void cancel() {
		if (dragged != null) dragged.cancelDragAndDrop();
		clear();
	}

	private void clear() {
		stopScrolling();
		if (dragged != null) dragged.setAlpha(1f);
		dragged = null;
		projectSelection = false;
		mark(null, null, null);
	}

	private static final class Group {
		final View frame;
		final NotesCardFlow flow;
		/**
		 * Null for a group without a project.
		 */
		final String project;

		Group(View frame, NotesCardFlow flow, String project) {
			this.frame = frame;
			this.flow = flow;
			this.project = project;
		}
	}

	/**
	 * Shadow for multi-card drags: a translucent accent card offset behind the real card, plus a
	 * pill badge with the selection count near the top-right corner.
	 */
	private static final class SelectionShadow extends View.DragShadowBuilder {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final View card;
		private final String count;
		private final int accent;
		private final int onAccent;
		private final float density;
		private final int offset;

		SelectionShadow(View card, int count, int accent, int onAccent, float density) {
			super(card);
			this.card = card;
			this.count = String.valueOf(count);
			this.accent = accent;
			this.onAccent = onAccent;
			this.density = density;
			offset = Math.round(6f * density);
			paint.setTextSize(13f * density);
			paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		}

		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			// The extra offset makes room for the backing card drawn down and to the right; the
			// touch point sits at the card's centre.
			size.set(card.getWidth() + offset, card.getHeight() + offset);
			touch.set(card.getWidth() / 2, card.getHeight() / 2);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			float width = card.getWidth();
			float height = card.getHeight();
			float corner = 17f * density;
			// Keeps the accent's RGB and replaces its alpha with 0x47.
			paint.setColor((accent & 0x00ffffff) | 0x47000000);
			canvas.drawRoundRect(offset, offset, offset + width, height + offset, corner, corner, paint);
			card.draw(canvas);
			float badgeRight = width - 4f * density;
			float badgeTop = 4f * density;
			// The badge is 22dp tall and at least 23dp wide, growing to the text width plus 12dp
			// for longer counts.
			float size = Math.max(23f * density, paint.measureText(count) + 12f * density);
			paint.setColor(accent);
			canvas.drawRoundRect(badgeRight - size, badgeTop, badgeRight, badgeTop + 22f * density, 11f * density, 11f * density, paint);
			paint.setColor(onAccent);
			// Subtracting half of ascent plus descent centres the glyphs on the badge's vertical
			// middle; the x position centres the text width inside the badge.
			float baseline = badgeTop + 11f * density - (paint.ascent() + paint.descent()) / 2f;
			canvas.drawText(count, badgeRight - (size + paint.measureText(count)) / 2f, baseline, paint);
		}
	}
}
