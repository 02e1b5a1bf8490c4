/*
 * Supplies icon builders for model elements: each nested class has a no-argument constructor and a
 * get() that derives a descriptor from a base image in WebMLImages. The descriptor is either
 * decorated with one or two overlays, with null passed for unused overlay slots, or mirrored left
 * to right. Mirroring is done by a private CompositeImageDescriptor that, when drawn, copies the
 * base image's pixels in reversed column order. The flipped descriptor defines equality by base
 * descriptor and size, so two flips of the same image compare equal.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.IMFCustomImageDescriptorBuilder;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * A static holder only; the private constructor stops instantiation.
 */
public final class WebMLCustomImageBuilders {

    public static final class JumpBackEvent implements
        IMFCustomImageDescriptorBuilder {

        public JumpBackEvent() {
        }

        public ImageDescriptor get() {
            // A new flipped descriptor is built on every call; repeated calls give objects that
            // are equal and hash alike.
            return newHorizontalFlippedDescriptor(WebMLImages.JUMP_EVENT.getDescriptor());
        }
    }

    public static final class JumpBackEvent30 implements
        IMFCustomImageDescriptorBuilder {

        public JumpBackEvent30() {
        }

        public ImageDescriptor get() {
            return newHorizontalFlippedDescriptor(WebMLImages.JUMP_EVENT_30.getDescriptor());
        }
    }

    public static final class AttributeUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public AttributeUnmapped() {
        }

        public ImageDescriptor get() {
            // The single overlay goes in the first slot, and the other three slots are null.
            return WebMLImages.ATTRIBUTE.getDescriptor(WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class VolatileSubDomainClass implements
        IMFCustomImageDescriptorBuilder {

        public VolatileSubDomainClass() {
        }

        public ImageDescriptor get() {
            return WebMLImages.VOLATILE_DOMAIN_CLASS.getDescriptor(WebMLImages.SUB_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class VolatileSimpleDerivedAttribute implements
        IMFCustomImageDescriptorBuilder {

        public VolatileSimpleDerivedAttribute() {
        }

        public ImageDescriptor get() {
            return WebMLImages.VOLATILE_ATTRIBUTE.getDescriptor(WebMLImages.SUB_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class VolatileKeyAttribute implements
        IMFCustomImageDescriptorBuilder {

        public VolatileKeyAttribute() {
        }

        public ImageDescriptor get() {
            return WebMLImages.VOLATILE_ATTRIBUTE.getDescriptor(
                WebMLImages.KEY_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class VolatileDerivedDomainClass implements
        IMFCustomImageDescriptorBuilder {

        public VolatileDerivedDomainClass() {
        }

        public ImageDescriptor get() {
            return WebMLImages.VOLATILE_DOMAIN_CLASS.getDescriptor(WebMLImages.DERIVED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class VolatileDerivedAttribute implements
        IMFCustomImageDescriptorBuilder {

        public VolatileDerivedAttribute() {
        }

        public ImageDescriptor get() {
            return WebMLImages.VOLATILE_ATTRIBUTE.getDescriptor(WebMLImages.DERIVED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class VolatileDerivedAssociation implements
        IMFCustomImageDescriptorBuilder {

        public VolatileDerivedAssociation() {
        }

        public ImageDescriptor get() {
            return WebMLImages.VOLATILE_ASSOCIATION.getDescriptor(WebMLImages.DERIVED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class SubDomainClassUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public SubDomainClassUnmapped() {
        }

        public ImageDescriptor get() {
            // Two overlays: the sub marker in the first slot and the unmapped marker in the
            // second, the same order as the other Unmapped variants use.
            return WebMLImages.DOMAIN_CLASS.getDescriptor(
                WebMLImages.SUB_UML_ELEMENT_OVR,
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null);
        }
    }

    public static final class SubDomainClass implements
        IMFCustomImageDescriptorBuilder {

        public SubDomainClass() {
        }

        public ImageDescriptor get() {
            return WebMLImages.DOMAIN_CLASS.getDescriptor(WebMLImages.SUB_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class SimpleDerivedAttribute implements
        IMFCustomImageDescriptorBuilder {

        public SimpleDerivedAttribute() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ATTRIBUTE.getDescriptor(WebMLImages.SUB_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class KeyAttributeUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public KeyAttributeUnmapped() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ATTRIBUTE.getDescriptor(
                WebMLImages.KEY_UML_ELEMENT_OVR,
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null);
        }
    }

    public static final class KeyAttribute implements
        IMFCustomImageDescriptorBuilder {

        public KeyAttribute() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ATTRIBUTE.getDescriptor(
                WebMLImages.KEY_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class DomainClassUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public DomainClassUnmapped() {
        }

        public ImageDescriptor get() {
            return WebMLImages.DOMAIN_CLASS.getDescriptor(
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class DerivedDomainClassUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public DerivedDomainClassUnmapped() {
        }

        public ImageDescriptor get() {
            return WebMLImages.DOMAIN_CLASS.getDescriptor(
                WebMLImages.DERIVED_UML_ELEMENT_OVR,
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null);
        }
    }

    public static final class DerivedDomainClass implements
        IMFCustomImageDescriptorBuilder {

        public DerivedDomainClass() {
        }

        public ImageDescriptor get() {
            return WebMLImages.DOMAIN_CLASS.getDescriptor(
                WebMLImages.DERIVED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class DerivedAttributeUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public DerivedAttributeUnmapped() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ATTRIBUTE.getDescriptor(
                WebMLImages.DERIVED_UML_ELEMENT_OVR,
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null);
        }
    }

    public static final class DerivedAssociationUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public DerivedAssociationUnmapped() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ASSOCIATION.getDescriptor(
                WebMLImages.DERIVED_UML_ELEMENT_OVR,
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null);
        }
    }

    public static final class DerivedAssociation implements
        IMFCustomImageDescriptorBuilder {

        public DerivedAssociation() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ASSOCIATION.getDescriptor(
                WebMLImages.DERIVED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class AssociationUnmapped implements
        IMFCustomImageDescriptorBuilder {

        public AssociationUnmapped() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ASSOCIATION.getDescriptor(
                WebMLImages.UNMAPPED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    public static final class DerivedAttribute implements
        IMFCustomImageDescriptorBuilder {

        public DerivedAttribute() {
        }

        public ImageDescriptor get() {
            return WebMLImages.ATTRIBUTE.getDescriptor(
                WebMLImages.DERIVED_UML_ELEMENT_OVR, null, null, null);
        }
    }

    private WebMLCustomImageBuilders() {
    }

    /**
     * Wraps any base descriptor in a mirrored one; a null base makes the constructor throw
     * NullPointerException.
     */
    public static ImageDescriptor newHorizontalFlippedDescriptor(
    		ImageDescriptor baseDescr) {
        return new HorizontalFlippedImageDescriptor(baseDescr);
    }

    private static final class HorizontalFlippedImageDescriptor extends
        CompositeImageDescriptor {

        private final ImageDescriptor baseDescr;
        private final Point size;

        /**
         * The base image data is read once at construction to fix the size, so the base image must
         * be loadable when the builder's get() runs, not only when the image is drawn.
         */
        public HorizontalFlippedImageDescriptor(ImageDescriptor baseDescr) {
            Preconditions.checkNotNull(baseDescr);
            this.baseDescr = baseDescr;
            ImageData baseImageData = baseDescr.getImageData();
            this.size = new Point(baseImageData.width, baseDescr.getImageData().height);
        }

        @Override
		protected void drawCompositeImage(int width, int height) {
            // Pixel data is read again on each draw, and the copy is cloned from it, so depth and
            // palette match and base pixel values stay valid in the copy.
            ImageData baseImageData = this.baseDescr.getImageData();
            ImageData newImageData = (ImageData) baseImageData.clone();
            // Each target pixel comes from the point mirrored horizontally. In a 16x16 image,
            // (0,0) takes (15,0) and (3,0) takes (12,0).
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // width comes from getSize, which matches the base image, so width - x - 1
                    // stays between 0 and width - 1.
                    int pixelValue = baseImageData.getPixel(width - x - 1,
                        y);
                    newImageData.setPixel(x, y, pixelValue);
                }
            }

            // The whole mirrored image is drawn at the origin, replacing the composite area with
            // no offset.
            drawImage(newImageData, 0, 0);
        }

        @Override
		protected Point getSize() {
            return size;
        }

		/**
		 * Equality depends only on the base descriptor and the cached size; together with
		 * hashCode, two flips built from equal bases act as one key.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof HorizontalFlippedImageDescriptor)) {
				return false;
			}
			HorizontalFlippedImageDescriptor otherDescr = (HorizontalFlippedImageDescriptor) obj;
			if (baseDescr.equals(otherDescr.baseDescr) && size.equals(otherDescr.size)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(baseDescr, size);
		}

		@Override
		public String toString() {
			// nullToEmpty covers a base toString that returns null, which gives just " flipped
			// horizontally".
			return Strings.nullToEmpty(baseDescr.toString()) + " flipped horizontally";
		}


    }
}
